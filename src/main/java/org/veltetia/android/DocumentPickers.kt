/*
 * Shows two outlined buttons that open the source-file and export-destination pickers. Each button
 * gets a check icon once its location is set. DocumentPickers collects files.locations as Compose
 * state, so a change to either location recomposes the row and updates the marks. PickerButton
 * only draws the button and forwards clicks to the given picker.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Botones para elegir el archivo de origen y el destino de exportación. */
@Composable
internal fun DocumentPickers(pickers: FilePickers, files: AndroidDocumentFiles, enabled: Boolean) {
    val locations by files.locations.collectAsState()
    // A button counts as chosen only while its location is non-null. The single enabled flag turns
    // both buttons on or off together.
    PickerButton(
        label = "Archivo para cifrar",
        icon = SdocIcons.upload,
        chosen = locations.source != null,
        enabled = enabled,
        pick = pickers::pickSource,
    )
    PickerButton(
        label = "Destino de exportación",
        icon = SdocIcons.download,
        chosen = locations.destination != null,
        enabled = enabled,
        pick = pickers::pickDestination,
    )
}

@Composable
fun PickerButton(
    label: String,
    icon: ImageVector,
    chosen: Boolean,
    enabled: Boolean,
    pick: () -> Unit,
) {
    // While enabled is false, the button ignores clicks, so pick is never called.
    OutlinedButton(onClick = pick, enabled = enabled) {
        ButtonContent(icon, label)
        // The 8 dp spacer keeps the check icon apart from the label. The icon takes the verified
        // status colour.
        if (chosen) {
            Spacer(Modifier.width(8.dp))
            Icon(
                SdocIcons.checkCircleFilled,
                contentDescription = "Elegido",
                modifier = Modifier.size(18.dp),
                tint = SdocStatus.colors.verified.content,
            )
        }
    }
}
