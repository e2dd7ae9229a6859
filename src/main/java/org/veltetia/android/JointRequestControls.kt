/*
 * Defines the fixed icon, button and text content for the joint-opening request controls, each
 * stored as a top-level composable lambda so every use shares one instance.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Icons carry a contentDescription so screen readers can announce the action, since the icons have
 * no visible label.
 */
private val refreshOpeningIcon: @Composable () -> Unit = {
    Icon(SdocIcons.refresh, contentDescription = "Actualizar mi apertura")
}

private val cancelOpeningIcon: @Composable () -> Unit = {
    Icon(SdocIcons.close, contentDescription = "Cancelar mi apertura")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val authorizeOpeningButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.key, "Autorizar apertura")
}

private val rejectButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.close, "Rechazar")
}

private val openHereButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.lockOpen, "Abrir en este equipo")
}

private val backTextButton: @Composable RowScope.() -> Unit = {
    Text("Volver")
}

private val rejectInvitationText: @Composable () -> Unit = {
    Text("Rechazar esta invitación")
}

private val backButtonSecondary: @Composable RowScope.() -> Unit = {
    Text("Volver")
}
