/*
 * Renders per-recipient device choices for republishing the opened version with new key material,
 * then a confirmation dialog that starts the publish. Selections live in remembered state keyed on
 * the recipient list. Pressing review snapshots them into pending, which both shows the dialog and
 * becomes the map handed to the controller. Dismissing or confirming clears pending first.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController

/**
 * Controles de rotación: un equipo por destinatario (preseleccionado si sólo tiene uno) y
 * publicación tras confirmar.
 */
@Composable
internal fun RotationControls(controller: SessionController, view: DocumentView, enabled: Boolean) {
    val opened = view.openedVersion
    // Nothing is drawn when rotation isn't allowed or the opened version uses direct sharing. A
    // null opened version alone does not hide the controls.
    if (!view.canRotateOpened || opened?.sharingMode == "direct") {
        return
    }
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the recipient list changes, discarding manual picks. Only people with
    // exactly one device are preselected, e.g. A with device d1 and B with two devices start as
    // {A→d1}.
    val selections = remember(view.recipients) {
        mutableStateOf(
            view.recipients
                .filter { it.devices.size == 1 }
                .associate { it.personId to it.devices.single().deviceId },
        )
    }
    val pending = remember { mutableStateOf<Map<String, String>?>(null) }
    // Collected only to resolve person names for the rows and the dialog.
    val admin = controller.cases.collectAsState()
    fun personName(personId: String) = admin.value.let { HeaderLabels.name(personId, it.me, it.people) }
    // Searches every recipient's devices; an unknown id or missing label falls back to the short
    // form of the id.
    fun deviceLabel(deviceId: String) = view.recipients
        .flatMap { it.devices }
        .firstOrNull { it.deviceId == deviceId }
        ?.label ?: HeaderLabels.shortId(deviceId)

    Text("Destinatarios", style = MaterialTheme.typography.titleSmall)
    view.recipients.forEach { person ->
        MetaLine(SdocIcons.person, "${personName(person.personId)} · ${HeaderLabels.kind(person.kind)}")
        // A tap overwrites that person's key in the map, so each person holds at most one device.
        person.devices.forEach { device ->
            ChoiceRow(
                selected = selections.value[person.personId] == device.deviceId,
                text = "${device.label} · ${device.deviceClass}",
                enabled = enabled,
                choose = {
                    selections.value = selections.value + (person.personId to device.deviceId)
                },
            )
        }
    }
    // The button stays disabled until every recipient has a pick, and an empty recipient list
    // keeps it disabled.
    Button(
        onClick = { pending.value = selections.value.toMap() },
        enabled = enabled &&
            view.recipients.isNotEmpty() &&
            view.recipients.all { selections.value.containsKey(it.personId) },
    ) {
        Text("Revisar rotación")
    }

    // Read into a local so the confirm lambda publishes exactly the map that was reviewed.
    val recipients = pending.value
    if (recipients != null) {
        // Pending is cleared before launching so the dialog closes at once. The publish runs in
        // this composition's scope and is cancelled if the controls leave composition.
        ConfirmOperation(
            title = "Publicar versión con material criptográfico nuevo",
            confirm = "Confirmar rotación",
            enabled = enabled,
            dismiss = { pending.value = null },
            action = {
                pending.value = null
                scope.launch { controller.publishOpenedRotation(recipients) }
            },
        ) {
            // The version line appears only when the view has a selected recipients.
            view.selectedRequest?.let { selected ->
                Text(DocumentLabels.version(selected.documentId, selected.version, view.documents, view.cases))
            }
            Text(
                "Receptores: ${recipients.entries.joinToString { (personId, deviceId) ->
                    "${personName(personId)} → ${deviceLabel(deviceId)}"
                }}",
            )
            Text("Se cerrará la apertura y se invalidarán las solicitudes de la versión anterior.")
            Text("Las copias antiguas pueden seguir expuestas; sólo se protege la nueva versión.")
        }
    }
}

/*
 * Supplies the rotation-publish button content, pairing the key icon with its label through
 * ButtonContent.
 */
internal val publishRotationLabel: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.key, "Publicar rotación…")
}
