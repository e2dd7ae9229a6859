/*
 * Shows the folder picker button, marked as chosen while files.locations holds a folder, and calls
 * pickers.pickFolder when pressed.
 */
package org.veltetia.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Selector de la carpeta de firmas y evidencia; marcado como elegido cuando ya hay carpeta. */
@Composable
internal fun ExportFolderPicker(pickers: FilePickers, files: AndroidDocumentFiles, enabled: Boolean) {
    val state by files.locations.collectAsState()
    PickerButton(
        "Carpeta de firmas y evidencia", SdocIcons.folder,
        state.folder != null, enabled, pickers::pickFolder,
    )
}
