/*
 * Lists the invitation field actions, each pairing an icon with a label. description is derived
 * from the label through iconDescription on every access.
 */
package org.veltetia.android

import androidx.compose.ui.graphics.vector.ImageVector

/** Acciones de un campo de invitación: pegar, escanear y borrar. */
enum class FieldAction(val icon: ImageVector, val label: String) {
    PASTE(SdocIcons.paste, "Pegar invitación"),
    SCAN(SdocIcons.qrScanner, "Escanear código QR"),
    CLEAR(SdocIcons.close, "Borrar invitación");

    val description: String?
        get() = iconDescription(label, false)
}
