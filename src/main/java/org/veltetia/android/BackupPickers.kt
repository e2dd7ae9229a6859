/*
 * Shows a collapsible "Respaldo" section with six picker buttons, grouped under export and restore
 * headings. Each button's chosen state comes from whether its matching URI in the current
 * BackupLocations is non-null. Tapping a button calls the matching FilePickers method, and one
 * enabled flag is shared by all six buttons.
 */
package org.veltetia.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** The six destination/source pickers, in a collapsible. */
@Composable
internal fun BackupPickers(pickers: FilePickers, files: AndroidBackupFiles, enabled: Boolean) {
    // collectAsState re-reads files.locations whenever it emits, so a newly picked URI updates the
    // chosen flags here with no extra wiring.
    val locations by files.locations.collectAsState()
    Collapsible("Respaldo", SdocIcons.shield) {
        Text("Exportar", style = MaterialTheme.typography.titleSmall)
        PickerButton(
            "Destino del respaldo", SdocIcons.download,
            chosen = locations.backupOutput != null, enabled,
        ) { pickers.pickBackupOutput() }
        PickerButton(
            "Destino del secreto", SdocIcons.key,
            chosen = locations.secretOutput != null, enabled,
        ) { pickers.pickSecretOutput() }
        Text("Restaurar", style = MaterialTheme.typography.titleSmall)
        PickerButton(
            "Respaldo guardado", SdocIcons.upload,
            chosen = locations.backupInput != null, enabled,
        ) { pickers.pickBackupInput() }
        PickerButton(
            "Secreto guardado", SdocIcons.key,
            chosen = locations.secretInput != null, enabled,
        ) { pickers.pickSecretInput() }
        // The second backup and secret inputs are separate fields, so each flag tracks only its
        // own URI and not the first pair's.
        PickerButton(
            "Segundo respaldo", SdocIcons.upload,
            chosen = locations.secondBackupInput != null, enabled,
        ) { pickers.pickSecondBackupInput() }
        PickerButton(
            "Segundo secreto", SdocIcons.key,
            chosen = locations.secondSecretInput != null, enabled,
        ) { pickers.pickSecondSecretInput() }
    }
}
