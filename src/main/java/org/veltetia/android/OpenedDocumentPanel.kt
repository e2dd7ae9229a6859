/*
 * Supplies the close icon and export-button content for the opened-document panel, as shared
 * top-level composable lambdas.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val closeDocumentIcon: @Composable () -> Unit = {
    Icon(SdocIcons.close, contentDescription = "Cerrar archivo y limpiar memoria")
}

private val exportDecryptedButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.download, "Exportar copia descifrada")
}
