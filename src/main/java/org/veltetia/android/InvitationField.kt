/*
 * Renders one invitation-code entry as a Compose outlined text field with a row of action buttons,
 * followed by an optional status line. The field shows entry.shown() and hands every edit straight
 * to onType, so the caller owns both the text and the status. The actions come from
 * entry.actions() and are reported back through onAction. The status line takes its icon,
 * description and color from statusLook, so the icon and the text always share one tint.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * One invitation code entry: the field, its action buttons and a short status line. A valid code
 * shows "Válida" and makes the field read-only, an invalid one marks the field as an error and
 * shows "Error"; a status without a message shows no status line.
 */
@Composable
fun InvitationField(
    entry: InvitationEntry,
    enabled: Boolean,
    onType: (String) -> Unit,
    onAction: (FieldAction) -> Unit,
) {
    // Valid locks the field and Invalid flags it as an error; any other status leaves it editable
    // and unflagged.
    val valid = entry.status is EntryStatus.Valid
    val invalid = entry.status is EntryStatus.Invalid
    Column(Modifier.fillMaxWidth()) {
        // When enabled is false, both the field and its action buttons are disabled; a long code
        // wraps to at most two lines.
        OutlinedTextField(
            value = entry.shown(),
            onValueChange = onType,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = valid,
            label = { Text("Código de invitación") },
            leadingIcon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
            trailingIcon = {
                Row(verticalAlignment = Alignment.Top) {
                    // The action list is read from the entry on every recomposition, so the
                    // buttons follow the entry's current state.
                    for (action in entry.actions()) {
                        // Each lambda captures its own loop value, so every button reports the
                        // action it shows.
                        IconButton(onClick = { onAction(action) }, enabled = enabled) {
                            Icon(imageVector = action.icon, contentDescription = action.description)
                        }
                    }
                }
            },
            isError = invalid,
            maxLines = 2,
        )
        // The status line appears only when the status has a message to show.
        InvitationEntry.message(entry.status)?.let { EntryStatusLine(entry.status, it) }
    }
}

/**
 * The entry's own small status line: a status icon (check / error / warning) in the matching
 * color, then a short word or sentence.
 */
@Composable
private fun EntryStatusLine(status: EntryStatus, message: String) {
    // The destructuring relies on StatusLook's component order: icon, description, then color.
    val (icon, description, color) = statusLook(status)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the same color as the message, which ties the two together visually.
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = message,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Declared as a data class so that statusLook's result can be destructured into its three parts.
 */
private data class StatusLook(val icon: ImageVector, val description: String, val color: Color)

/**
 * The icon, word and color for a status, shown beside the status line's text. Any status other
 * than valid or invalid gets the warning look.
 */
@Composable
private fun statusLook(status: EntryStatus): StatusLook = when (status) {
    is EntryStatus.Valid -> StatusLook(
        icon = SdocIcons.checkCircleFilled,
        description = "Válida",
        color = SdocStatus.colors.verified.content,
    )
    is EntryStatus.Invalid -> StatusLook(
        icon = SdocIcons.errorFilled,
        description = "Error",
        color = MaterialTheme.colorScheme.error,
    )
    else -> StatusLook(
        icon = SdocIcons.warningFilled,
        description = "Aviso",
        color = SdocStatus.colors.pending.content,
    )
}

/**
 * The contentDescription for an action's icon. An action whose label already sits beside the icon
 * carries `null`, so a screen reader does not announce the action twice, while a text-free action
 * keeps its label as the icon's own description.
 */
fun iconDescription(label: String, besideText: Boolean): String? =
    if (besideText) null else label
