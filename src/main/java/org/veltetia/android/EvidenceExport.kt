/*
 * Shows the evidence export button and its confirmation dialog for the opened version. A chosen
 * folder in files.locations gates both the button and the confirm action. Confirming captures
 * files.exportTicket() and launches controller.exportEndorsementEvidence in this composable's
 * coroutine scope. Its callback writes into the new folder through files.writeFolder.
 */
package org.veltetia.android

import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.veltetia.core.OpenedVersion
import org.veltetia.core.SessionController
import org.veltetia.core.exportEndorsementEvidence

/** Exporta el paquete de evidencia de la versión abierta a una carpeta nueva dentro de la
 *  carpeta elegida, previa confirmación. Sin carpeta elegida, el botón queda desactivado. */
@Composable
internal fun EvidenceExportButton(
    controller: SessionController,
    files: AndroidDocumentFiles,
    opened: OpenedVersion,
    enabled: Boolean,
) {
    // This scope belongs to the composition, so a running export coroutine is cancelled if this
    // composable leaves it.
    val scope = rememberCoroutineScope()
    // Collected as state so that the button and the hint recompose whenever the folder selection
    // changes.
    val state by files.locations.collectAsState()
    var showConfirm by remember { mutableStateOf(false) }
    // Recomputed on each composition. For example, documentId "abcdef123456" and version 3 give
    // "evidencia-abcdef12-v3".
    val folder = ExportNames.evidenceFolder(opened.documentId, opened.version)

    OutlinedButton(
        onClick = { showConfirm = true },
        enabled = enabled && state.folder != null,
    ) {
        Icon(SdocIcons.folder, contentDescription = null)
        Text("  Exportar paquete de evidencia")
    }
    if (state.folder == null) MetaLine(SdocIcons.lock, "Sin carpeta: elíjala antes de desbloquear")

    if (showConfirm) {
        // Confirm rechecks the folder, so confirming is blocked if the folder is cleared while the
        // dialog is open.
        ConfirmOperation(
            title = "Exportar paquete de evidencia",
            confirm = "Exportar",
            enabled = enabled && state.folder != null,
            dismiss = { showConfirm = false },
            action = {
                showConfirm = false
                // El ticket se toma antes de lanzar la exportación en segundo plano.
                val ticket = files.exportTicket()
                scope.launch {
                    // The callback takes what the controller hands it and writes it under the
                    // ticket and folder name captured when confirming.
                    controller.exportEndorsementEvidence { files.writeFolder(ticket, folder, it) }
                }
            },
        ) {
            Text(
                "El paquete contiene el documento en claro, el sobre cifrado, las firmas " +
                    "y los certificados. Queda fuera de la aplicación: custódielo como el " +
                    "propio documento.",
            )
            Text("Se crea la carpeta nueva $folder dentro de la carpeta elegida.")
            Text("El paquete no se envía al servidor.")
        }
    }
}
