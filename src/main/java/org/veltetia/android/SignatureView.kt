/*
 * Draws a card for an author signature on one document version: a header with the version label
 * and a remove button, the signer fingerprint, an export button and collapsible technical details.
 * Export names come from the signature's document id and version, and the sidecar name is built
 * from the envelope name. On export, a ticket from files is taken, the controller produces
 * envelope and sidecar content, and both are written into one folder. Export needs both enabled
 * and a chosen folder location.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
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
import org.veltetia.core.SignatureProfiles
import org.veltetia.core.VersionSignatureInfo

@Composable
internal fun SignatureView(
    controller: SessionController,
    files: AndroidDocumentFiles,
    signature: VersionSignatureInfo,
    view: DocumentView,
    enabled: Boolean
) {
    // The scope is tied to this composition, so launched remove or export work is cancelled if the
    // card leaves the screen.
    val scope = rememberCoroutineScope()
    // Reading the locations flow as state recomposes the card when the folder changes, which
    // updates the export button and the missing-folder hint.
    val location by files.locations.collectAsState()
    // These names are recomputed on every recomposition from the signature fields, so they always
    // match the signature currently shown.
    val envelopeName = ExportNames.envelope(signature.documentId, signature.version)
    val sidecarName = ExportNames.sidecar(envelopeName)
    val folderName = ExportNames.signatureFolder(signature.documentId, signature.version)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    SdocIcons.verifiedFilled,
                    contentDescription = "Verificada",
                    tint = SdocStatus.colors.verified.content
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1 lets the title column take the remaining width, which keeps the remove
                // button at the end of the row.
                Column(Modifier.weight(1f)) {
                    Text("Firma del autor", style = MaterialTheme.typography.titleMedium)
                    Text(
                        DocumentLabels.version(
                            signature.documentId,
                            signature.version,
                            view.documents,
                            view.cases
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Removal only goes through the controller; this card keeps showing whatever
                // signature its caller passes in.
                IconButton(
                    onClick = { scope.launch { controller.clearSignature() } }
                ) {
                    Icon(SdocIcons.close, contentDescription = "Quitar firma")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    SdocIcons.fingerprint,
                    contentDescription = "Huella del autor",
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    DocumentLabels.fingerprint(signature.signerKeyId),
                    style = fingerprintStyle
                )
            }
            // The ticket is taken in the click handler itself, before the coroutine starts, and
            // the write callback reuses it.
            Button(
                onClick = {
                    val ticket = files.exportTicket()
                    scope.launch {
                        // The linked map keeps insertion order, so the envelope entry comes before
                        // the sidecar entry when handed to writeFolder.
                        controller.exportSignature(envelopeName) { envelope, sidecar ->
                            files.writeFolder(
                                ticket,
                                folderName,
                                linkedMapOf(
                                    envelopeName to envelope,
                                    sidecarName to sidecar
                                )
                            )
                        }
                    }
                },
                enabled = enabled && location.folder != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                // No description is given because the button text beside the icon already names
                // the action.
                Icon(SdocIcons.download, contentDescription = null)
                Text(" Crear carpeta de exportación")
            }
            // This hint appears in exactly the case where a missing folder disables the export
            // button.
            if (location.folder == null) {
                MetaLine(
                    SdocIcons.lock,
                    "Sin carpeta: elíjala antes de desbloquear"
                )
            }
            // The details repeat the raw identifiers behind the friendly labels above, with the
            // scheme shown through its profile label.
            Collapsible("Detalles técnicos", SdocIcons.info) {
                Text("Esquema: ${SignatureProfiles.label(signature.profile)}")
                RecoveryText("Equipo autor: ${signature.authorDeviceId}")
                RecoveryText("Huella de firma del autor: ${signature.signerKeyId}")
                RecoveryText(
                    "SHA3-256 del sobre: ${signature.envelopeSha3} · ${signature.envelopeBytes} bytes"
                )
                // The selection container lets the user select and copy the long base64 signature
                // text.
                SelectionContainer {
                    Text(
                        signature.signatureBase64,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
