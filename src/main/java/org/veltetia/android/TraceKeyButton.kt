/*
 * Draws the cryptographic trace toggle as a round key icon with a count badge. It recomposes
 * whenever the trace's enabled flag or its step list changes. Both gestures go through TraceKey,
 * and its Boolean result is handed to showSheet. The caller therefore owns the sheet's open state
 * and passes it back in as sheetOpen.
 */
package org.veltetia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import org.veltetia.core.CryptoTrace

/** El ícono llave de la bitácora. Un tap llama a showSheet con TraceKey.tap; una pulsación
 *  larga, con TraceKey.longPress. Encendida, el fondo toma el color del tema; apagada, queda
 *  transparente. El badge muestra la cuenta de TraceRows.badgeCount cuando es mayor que cero.
 *  Lleva description y stateDescription para los lectores de pantalla. */
@Composable
fun TraceKeyButton(trace: CryptoTrace, sheetOpen: Boolean, showSheet: (Boolean) -> Unit) {
    // Both flows are collected as state, so toggling the trace or appending a step recomposes the
    // badge and the colors.
    val enabled by trace.enabled.collectAsState()
    val steps by trace.steps.collectAsState()
    // The badge count depends on sheetOpen as well as on the step count, so the caller must pass
    // the current sheet state for the number to be right.
    val count = TraceRows.badgeCount(enabled, sheetOpen, steps.size)
    val scheme = MaterialTheme.colorScheme
    val background = if (enabled) scheme.primaryContainer else Color.Transparent
    // When the trace is off, the icon takes the surrounding content color instead of the theme's
    // primary color.
    val tint = if (enabled) scheme.primary else LocalContentColor.current
    // minimumInteractiveComponentSize enlarges the whole badged box to the minimum touch target,
    // even though the visible circle is only 40 dp.
    BadgedBox(
        badge = {
            if (count > 0) Badge(
                containerColor = scheme.secondaryContainer,
                contentColor = scheme.onSecondaryContainer
            ) { Text(TraceRows.badgeLabel(count)) }
        },
        modifier = Modifier.minimumInteractiveComponentSize()
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(background)
                .combinedClickable(
                    onClickLabel = "Abrir",
                    role = Role.Button,
                    onLongClickLabel = "Apagar",
                    onLongClick = { showSheet(TraceKey.longPress(trace)) },
                    onClick = { showSheet(TraceKey.tap(trace)) }
                )
                .semantics {
                    // These semantics give screen readers both the name of the control and whether
                    // the trace is on or off.
                    contentDescription = "Bitácora criptográfica"
                    stateDescription = if (enabled) "Encendida" else "Apagada"
                },
            contentAlignment = Alignment.Center
        ) {
            // The null description keeps the icon silent, so the Box's semantics are the only
            // thing announced.
            Icon(SdocIcons.key, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
        }
    }
}
