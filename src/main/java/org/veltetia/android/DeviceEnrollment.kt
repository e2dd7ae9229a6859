/*
 * Defines button contents for the device enrollment actions, each pairing an SdocIcons icon with a
 * fixed Spanish label through ButtonContent inside a RowScope button slot.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val retryEnrollmentButton: @Composable RowScope.() -> Unit = {
    ButtonContent(icon = SdocIcons.refresh, label = "Reintentar alta")
}

private val requestEnrollmentButton: @Composable RowScope.() -> Unit = {
    ButtonContent(icon = SdocIcons.device, label = "Solicitar alta")
}

private val discardIdentityButton: @Composable RowScope.() -> Unit = {
    ButtonContent(icon = SdocIcons.close, label = "Descartar identidad")
}
