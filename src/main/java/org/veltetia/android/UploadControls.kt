/*
 * Shows a collapsible panel for publishing a file to the selected case. A toggle button reveals a
 * card holding UploadControls. It shows whether a source file is chosen and lets the user pick one
 * device per recipient. The user also picks a new document or a new version of an existing one. It
 * then reads the file on the IO dispatcher and passes its name, type and bytes to
 * controller.uploadFile. The expanded flag and the chosen target are remembered per case, and the
 * chosen devices per recipient list. Progress and errors go back to the caller only through busy
 * and report.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController

@Composable
internal fun UploadPanel(controller: SessionController, files: AndroidDocumentFiles, view: DocumentView, enabled: Boolean, busy: (Boolean) -> Unit, report: (String?) -> Unit) {
    val caseId = view.selectedCase?.id
    // Keyed on caseId, so selecting a different case collapses the panel again.
    var expanded by remember(caseId) { mutableStateOf(false) }
    OutlinedButton(onClick = { expanded = !expanded }, enabled = enabled) {
        Icon(SdocIcons.document, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Publicar un archivo", Modifier.padding(horizontal = 6.dp))
    }
    // When collapsed, only the toggle button is emitted.
    if (!expanded) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { UploadControls(controller, files, view, enabled, busy, report) }
    }
}

@Composable
private fun UploadControls(controller: SessionController, files: AndroidDocumentFiles, view: DocumentView, enabled: Boolean, busy: (Boolean) -> Unit, report: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    val locations by files.locations.collectAsState()
    val cases by controller.cases.collectAsState()
    val caseId = view.selectedCase?.id
    // A null target means a new document, and this resets to null whenever the case changes.
    var target by remember(caseId) { mutableStateOf<String?>(null) }
    val recipients = view.recipients
    // Recipients with exactly one device start with that device chosen.
    var chosenDevices by remember(recipients) {
        // Keyed on the recipient list, so a new list discards earlier picks; recipients with zero
        // or several devices get no entry until a device is tapped.
        mutableStateOf(recipients.filter { it.devices.size == 1 }.associate { it.personId to it.devices.single().deviceId })
    }

    if (locations.source == null) StatusChip("Sin archivo", StatusKind.PENDING, SdocIcons.document)
    else StatusChip("Archivo elegido", StatusKind.VERIFIED, SdocIcons.document)
    MetaLine(SdocIcons.info, "TXT, PDF, Office, ODF, imagen o audio · máx. 16 MiB")

    Text("Destinatarios", style = MaterialTheme.typography.titleSmall)
    for (choice in view.recipients) {
        val name = HeaderLabels.name(choice.personId, cases.me, cases.people)
        MetaLine(SdocIcons.person, "$name · ${HeaderLabels.kind(choice.kind)}")
        for (device in choice.devices) {
            val selected = chosenDevices[choice.personId] == device.deviceId
            ChoiceRow(selected, "${device.label} · ${device.deviceClass}", enabled) {
                // Adding a pair replaces any earlier device for that person, so each person maps
                // to at most one device.
                chosenDevices = chosenDevices + (choice.personId to device.deviceId)
            }
        }
        // A recipient with no devices can never enter chosenDevices, so allChosen stays false and
        // the publish button stays disabled.
        if (choice.devices.isEmpty()) StatusChip("Sin equipo disponible", StatusKind.FAILED)
    }

    Text("Publicar como", style = MaterialTheme.typography.titleSmall)
    ChoiceRow(target == null, "Documento nuevo", enabled) { target = null }
    for (item in view.documents) {
        // The label shows the version this upload would create; for example, currentVersion 3 is
        // shown as versión 4.
        ChoiceRow(target == item.id, "${DocumentLabels.document(item.id, view.documents)} · versión ${item.currentVersion + 1}", enabled) {
            target = item.id
        }
    }

    // all() is true for an empty list, which is why canSend separately requires at least one
    // recipient.
    val allChosen = recipients.all { it.personId in chosenDevices }
    val canSend = enabled && locations.source != null && view.recipients.isNotEmpty() && allChosen
    Button(
        onClick = {
            val choices = chosenDevices.toMap()
            val targetId = target
            busy(true); report(null)
            scope.launch {
                // Declared outside the try so the finally block can close the file even when the
                // upload fails.
                var selected: SelectedAndroidFile? = null
                try {
                    // Only the file read is moved to the IO dispatcher; uploadFile runs back in
                    // the composition scope's context.
                    withContext(Dispatchers.IO) {
                        selected = files.readSource()
                    }
                    val file = checkNotNull(selected)
                    controller.uploadFile(file.name, file.mime, file.bytes, choices, targetId)
                } catch (_: Exception) {
                    report("No se pudo leer el archivo. Revise su formato, tamaño y disponibilidad.")
                } finally {
                    // Null when the read threw, in which case there is nothing to close.
                    selected?.close()
                    busy(false)
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canSend,
    ) {
        Icon(SdocIcons.lock, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Cifrar y publicar")
    }
}

@Composable
fun ChoiceRow(selected: Boolean, text: String, enabled: Boolean, choose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = choose,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click handler is null because the Row's selectable modifier handles taps, so the
        // whole row is one radio-button target.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp))
    }
}
