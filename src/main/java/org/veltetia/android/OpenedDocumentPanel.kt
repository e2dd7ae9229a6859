/*
 * Shows the file held open after a direct or joint opening: its name, type, size and text
 * preview, a button that exports a decrypted copy to the chosen destination and a button that
 * closes the file and clears it from memory. The close icon and export-button content are shared
 * top-level composable lambdas.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController

private val closeDocumentIcon: @Composable () -> Unit = {
    Icon(SdocIcons.close, contentDescription = "Cerrar archivo y limpiar memoria")
}

private val exportDecryptedButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.download, "Exportar copia descifrada")
}

@Composable
internal fun OpenedDocumentPanel(
    controller: SessionController,
    files: AndroidDocumentFiles,
    view: DocumentView,
    enabled: Boolean,
) {
    val opened = view.opened ?: return
    val scope = rememberCoroutineScope()
    val locations by files.locations.collectAsState()
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(SdocIcons.lockOpen, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(opened.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${opened.mime} · ${DocumentLabels.size(opened.size.toLong())}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Closing needs no session, so it stays available whatever enabled says.
                IconButton(onClick = { scope.launch { controller.clearOpenedFile() } }, content = closeDocumentIcon)
            }
            opened.previewText?.let { preview ->
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surface) {
                    Text(
                        preview,
                        Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()).padding(10.dp),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The ticket is taken in the click handler, before the coroutine starts, so a lock in
            // between cancels the write.
            Button(
                onClick = {
                    val ticket = files.exportTicket()
                    scope.launch { controller.exportOpenedFile { _, _, bytes -> files.export(ticket, bytes) } }
                },
                enabled = enabled && locations.destination != null,
                modifier = Modifier.fillMaxWidth(),
                content = exportDecryptedButton,
            )
            if (locations.destination == null) {
                MetaLine(SdocIcons.download, "Sin destino: elíjalo en Archivos")
            }
            RotationControls(controller, view, enabled)
        }
    }
}
