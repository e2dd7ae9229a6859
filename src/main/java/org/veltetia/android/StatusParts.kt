/*
 * Composable building blocks for status badges, section headers, list rows, notices, banners and
 * collapsible sections. Each StatusKind maps to an icon through icon() and to a container/content
 * colour pair through tone(). StatusChip, StatusIcon and StatusMark all draw from that shared
 * mapping. NEUTRAL has neither an icon nor a tone, so each caller supplies its own fallback. The
 * remaining composables are layout helpers that take their colours from MaterialTheme or from
 * SdocStatus.colors.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * WARNING and ALARM share one icon. NEUTRAL yields null so that callers can pick their own icon or
 * show none.
 */
fun StatusKind.icon(): ImageVector? = when (this) {
    StatusKind.VERIFIED -> SdocIcons.checkCircleFilled
    StatusKind.PENDING -> SdocIcons.schedule
    StatusKind.NOTICE -> SdocIcons.info
    StatusKind.WARNING, StatusKind.ALARM -> SdocIcons.warningFilled
    StatusKind.FAILED -> SdocIcons.cancelFilled
    StatusKind.NEUTRAL -> null
}

/**
 * The first value of the pair is the container colour and the second is the content colour.
 * PENDING, NOTICE and WARNING all use the pending palette, so only their icons tell them apart.
 * ALARM shares WARNING's icon but has its own palette.
 */
fun StatusKind.tone(
    status: StatusColors
): Pair<Color, Color>? = when (this) {
    StatusKind.VERIFIED ->
        status.verified.container to status.verified.onContainer
    StatusKind.PENDING, StatusKind.NOTICE, StatusKind.WARNING ->
        status.pending.container to status.pending.onContainer
    StatusKind.ALARM ->
        status.alarm.container to status.alarm.onContainer
    StatusKind.FAILED ->
        status.failed.container to status.failed.onContainer
    StatusKind.NEUTRAL -> null
}

@Composable
private fun StatusKind.colors(): Pair<Color, Color> =
    tone(SdocStatus.colors) ?: (
        MaterialTheme.colorScheme.secondaryContainer to
            MaterialTheme.colorScheme.onSecondaryContainer
    )

@Composable
fun StatusChip(
    text: String,
    kind: StatusKind,
    icon: ImageVector? = null,
    description: String? = null
) {
    // An explicit icon argument wins over the kind's icon. For NEUTRAL with no icon argument,
    // HeaderChip receives null.
    val (container, content) = kind.colors()
    HeaderChip(
        text, icon ?: kind.icon(), description,
        container, content
    )
}

@Composable
fun StatusIcon(
    kind: StatusKind,
    description: String,
    icon: ImageVector? = null
) {
    val (container, content) = kind.colors()
    Surface(
        shape = CircleShape,
        color = container,
        contentColor = content
    ) {
        // The icon falls back in three steps: the explicit icon, then the kind's icon, then info.
        // This means NEUTRAL still shows a glyph. The 5dp padding on each side of the 18dp icon
        // gives a 28dp circle.
        Icon(
            icon ?: kind.icon() ?: SdocIcons.info,
            description,
            Modifier.padding(5.dp).size(18.dp)
        )
    }
}

@Composable
fun StatusMark(text: String, kind: StatusKind) {
    // NEUTRAL has no icon of its own, so it is shown as a text chip. Every other kind is shown as
    // a bare icon, and the text becomes its content description.
    if (kind == StatusKind.NEUTRAL) {
        StatusChip(text, kind)
    } else {
        StatusIcon(kind, text)
    }
}

@Composable
fun SectionTitle(
    text: String,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    refresh: (() -> Unit)? = null,
    enabled: Boolean = true,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the leftover width, which pushes trailing and the refresh
        // button to the right edge. The trailing content always comes before the refresh button.
        Text(
            text,
            Modifier.weight(1f),
            style = style
        )
        trailing()
        // The refresh button appears only when a callback is given. enabled affects only this
        // button, never the title.
        refresh?.let {
            RefreshButton(enabled, it)
        }
    }
}

@Composable
fun RefreshButton(enabled: Boolean, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        content = {
            Icon(
                imageVector = SdocIcons.refresh,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    )
}

@Composable
fun ListRow(
    icon: ImageVector,
    title: String,
    supporting: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    // A selected row is highlighted with secondaryContainer, and an unselected row uses
    // surfaceContainerLow.
    val container = if (selected) colors.secondaryContainer else colors.surfaceContainerLow
    val shape = MaterialTheme.shapes.medium
    // The row body is built once as a lambda so that both Surface branches below render the same
    // layout.
    val content: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = colors.primary)
            Spacer(Modifier.width(14.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The title is capped at two lines with an ellipsis. The supporting text below it
                // has no line limit.
                Text(
                    title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
                if (supporting != null) {
                    Text(
                        supporting,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            trailing()
        }
    }
    // Without onClick, a non-clickable Surface is used, so enabled has no effect. Only the
    // clickable overload receives enabled.
    if (onClick == null) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = shape,
            color = container
        ) { content() }
    } else {
        Surface(
            onClick = onClick,
            Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = shape,
            color = container
        ) { content() }
    }
}

@Composable
fun NoticeText(message: String) {
    // When RoutineMessages.visible returns null, the function returns early and nothing is
    // composed. Otherwise the returned text is shown in place of message.
    val visible = RoutineMessages.visible(message) ?: return
    Text(
        visible,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
fun MetaLine(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            null,
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun WarningBanner(
    title: String,
    actions: @Composable ColumnScope.() -> Unit = {}
) {
    // The banner uses the pending palette, the same colours tone() gives WARNING, together with
    // the warningFilled icon.
    val pending = SdocStatus.colors.pending
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = pending.container,
        contentColor = pending.onContainer
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(SdocIcons.warningFilled, null, Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
                Text(title, style = MaterialTheme.typography.titleSmall)
            }
            // Caller actions are placed in ColumnScope below the header row, 8dp apart.
            actions()
        }
    }
}

@Composable
fun Collapsible(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit
) {
    // The open state starts closed and survives recreation. Because it is keyed by title, a
    // different title starts again closed.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    // Each tap flips open, and the trailing chevron switches between expandLess and expandMore to
    // match.
    TextButton(onClick = { open = !open }) {
        ButtonContent(icon, title)
        Spacer(Modifier.width(4.dp))
        Icon(
            if (open) SdocIcons.expandLess else SdocIcons.expandMore,
            null,
            Modifier.size(18.dp)
        )
    }
    // The content is composed only while open, so any state remembered inside it is discarded when
    // the section closes.
    if (open) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            content()
        }
    }
}
