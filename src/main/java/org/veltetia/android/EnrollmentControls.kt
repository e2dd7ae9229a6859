/*
 * Renders the device-enrollment panel. It covers approving or rejecting a pending device
 * candidate, looking up a request by device code, authorizing an admin recovery that disables lost
 * devices, and revoking a device. EnrollmentControls reads the candidate and admin flag from the
 * RecoveryView and people data from controller.cases, keeps form input in remembered Compose
 * state, and hands work to SessionController through coroutines. Each authorizing or destructive
 * action takes two steps: a button stores a pending value, which makes a ConfirmOperation dialog
 * appear, and only that dialog's confirm callback clears the value and launches the call.
 * RevokeControls repeats the same pattern with its own state.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController

/**
 * enabled gates every input and button, so when it is false the panel still renders but accepts no
 * action.
 */
@Composable
fun EnrollmentControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
) {
    // The scope belongs to this composition, so coroutines launched from click handlers are
    // cancelled if the panel leaves composition.
    val scope = rememberCoroutineScope()
    // Collecting cases as state recomposes the panel whenever the controller publishes new data,
    // so person and kind labels use current me and people lists.
    val cases by controller.cases.collectAsState()
    val queryState = remember { mutableStateOf("") }
    var queryText by queryState
    // Holds the chosen candidate paired with true for authorize or false for reject; non-null
    // shows the confirmation dialog, and null hides it.
    var pendingChoice by remember { mutableStateOf<Pair<EnrollmentCandidate, Boolean>?>(null) }
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }
    // Captures the candidate at button press, so the recovery dialog confirms that candidate even
    // if view.candidate changes afterwards.
    var readyRecovery by remember { mutableStateOf<EnrollmentCandidate?>(null) }
    // Must be checked before the recovery button enables, and its value is also passed on to
    // authorizeRecovery.
    val identifiedState = remember { mutableStateOf(false) }
    var identified by identifiedState

    // ---- Approval --------------------------------------------------------
    PendingApprovalsList(controller, view, enabled)

    // The lookup sends queryText trimmed; its send button stays disabled while the text is blank.
    Collapsible("Consultar solicitud", SdocIcons.fingerprint) {
        OutlinedTextField(
            value = queryText,
            onValueChange = { queryText = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Código del dispositivo") },
            trailingIcon = {
                IconButton(
                    onClick = { scope.launch { inspectEnrollment(controller, queryState) } },
                    enabled = enabled && queryText.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Filled.Send, "Consultar") }
            },
            singleLine = true,
        )
    }

    // Shared lambdas let the card and both dialogs derive identical labels from the same approvals
    // and case data.
    val personOf: (EnrollmentCandidate) -> String = {
        ApprovalLabels.person(it, view.approvals, cases.me, cases.people)
    }
    val kindOf: (EnrollmentCandidate) -> String? = {
        ApprovalLabels.kind(it, view.approvals, cases.people)
    }

    view.candidate?.let { candidate ->
        CandidateCard(candidate, personOf(candidate), kindOf(candidate)) {
            // Authorize and reject appear only for the "pending_approval" state; other states show
            // the card without actions.
            if (candidate.state == "pending_approval") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only records the choice; nothing reaches the controller until the dialog is
                    // confirmed.
                    Button(
                        onClick = { pendingChoice = candidate to true },
                        enabled = enabled,
                    ) { Text("Autorizar") }
                    OutlinedButton(
                        onClick = { pendingChoice = candidate to false },
                        enabled = enabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) { Text("Rechazar") }
                }
            }
        }

        // ---- Recovery authorization (admin) --------------------------------
        val isRecovery = candidate.purpose == "recover" &&
            candidate.state == "awaiting_recovery"
        // Both conditions must hold: an admin viewer and a candidate whose purpose is "recover"
        // and whose state is "awaiting_recovery".
        if (view.isAdmin && isRecovery) {
            MetaLine(
                SdocIcons.warning,
                "Se inhabilitarán los equipos perdidos de esta persona",
            )
            // The first lost device is required for the button to enable, while the second may
            // stay empty.
            RecoveryField("Primer dispositivo perdido", first, enabled) { first = it }
            RecoveryField(
                "Segundo dispositivo perdido (opcional)", second, enabled,
            ) { second = it }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = identified,
                    onCheckedChange = { identified = it },
                    enabled = enabled,
                )
                Text("Confirmo la reidentificación externa")
            }
            // Enables only when the panel is enabled, the checkbox is ticked and the first field
            // is non-blank.
            Button(
                onClick = { readyRecovery = candidate },
                enabled = enabled && identified && first.isNotBlank(),
            ) { Text("Autorizar recuperación") }
        }
    }

    // Confirm stays enabled only while view.candidate still has the chosen id, so a choice made
    // for a candidate that is no longer shown can be dismissed but not confirmed. pendingChoice is
    // cleared before launching so the dialog closes at once, and rejection is styled as
    // destructive.
    pendingChoice?.let { (candidate, authorize) ->
        ConfirmOperation(
            title = if (authorize) "Autorizar este equipo"
                    else "Rechazar este equipo",
            confirm = if (authorize) "Autorizar" else "Rechazar",
            enabled = enabled && view.candidate?.id == candidate.id,
            dismiss = { pendingChoice = null },
            action = {
                pendingChoice = null
                scope.launch { decideEnrollment(controller, candidate, authorize) }
            },
            destructive = !authorize,
        ) {
            CandidateSummary(candidate, personOf(candidate), kindOf(candidate))
        }
    }

    // lost is rebuilt on every recomposition from the current fields: values are trimmed, empties
    // dropped and duplicates merged by the set. For example, " A1 " and "A1" give {"A1"}, and "A1"
    // with a blank second field also gives {"A1"}.
    readyRecovery?.let { recovery ->
        val lost = listOf(first.trim(), second.trim())
            .filter { it.isNotEmpty() }.toSet()
        ConfirmOperation(
            title = "Inhabilitar equipos y autorizar recuperación",
            confirm = "Confirmar autorización",
            enabled = enabled,
            dismiss = { readyRecovery = null },
            action = {
                readyRecovery = null
                scope.launch {
                    // Receives the same lost set that the dialog lists, along with the checkbox
                    // value.
                    authorizeRecovery(
                        controller,
                        recovery,
                        lost,
                        identifiedState,
                    )
                }
            },
        ) {
            CandidateSummary(recovery, personOf(recovery), kindOf(recovery))
            // joinToString uses its default ", " separator between device identifiers.
            Text(
                "Equipos que perderán acceso: ${lost.joinToString()}.",
            )
            Text(
                "La autorización no recupera partes ausentes ni sustituye el quórum.",
            )
        }
    }

    // Revocation controls render below in every case, whether or not a candidate is shown.
    RevokeControls(controller, view, enabled)
}

/**
 * Lays out a header row with icon, label and status chip, then the caller's actions slot, then
 * person, purpose, expiry and key fingerprints.
 */
@Composable
private fun CandidateCard(
    candidate: EnrollmentCandidate,
    person: String,
    kind: String?,
    actions: @Composable () -> Unit,
) {
    // Maps the raw state string to a display label and a tone for StatusChip.
    val (label, tone) = EnrollmentLabels.state(candidate.state)
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    ApprovalLabels.classIcon(candidate.deviceClass),
                    org.veltetia.core.EnrollmentLabels.deviceClass(candidate.deviceClass),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the label the remaining row width, pushing the status chip to
                // the end.
                Text(
                    candidate.label, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                StatusChip(label, tone)
            }
            actions()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(ApprovalLabels.kindIcon(kind), null,
                    modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(
                    person, style = MaterialTheme.typography.bodyMedium,
                )
            }
            MetaLine(SdocIcons.link, EnrollmentLabels.purpose(candidate.purpose))
            MetaLine(SdocIcons.timer, DocumentLabels.date(candidate.expiresAt))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(SdocIcons.fingerprint, "Huella de firma",
                    modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // Shows the signing-key hash in fingerprint style; the receiving public key is
                // shown separately below it.
                Text(
                    ApprovalLabels.fingerprint(candidate.signingKeyHash),
                    style = fingerprintStyle,
                )
            }
            ReceivingFingerprint(candidate.receivingPublicKey)
        }
    }
}

/**
 * Keeps its own scope and form state, separate from the enrollment and recovery state above.
 */
@Composable
private fun RevokeControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
) {
    val scope = rememberCoroutineScope()
    var deviceId by remember { mutableStateOf("") }
    // reason defaults to "lost"; the two chips act as a single choice because both compare against
    // this one string.
    var reason by remember { mutableStateOf("lost") }
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }

    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    SectionTitle("Retirar equipo", MaterialTheme.typography.titleMedium)
    RecoveryField("Equipo", deviceId, enabled) { deviceId = it }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = reason == "lost",
            onClick = { reason = "lost" },
            label = { Text("Pérdida") },
            enabled = enabled,
            leadingIcon = { Icon(Icons.Default.Info, null) },
        )
        FilterChip(
            selected = reason == "compromise",
            onClick = { reason = "compromise" },
            label = { Text("Compromiso") },
            enabled = enabled,
            leadingIcon = { Icon(SdocIcons.warning, null) },
        )
    }
    // Captures the trimmed id and reason at press time, so edits made while the dialog is open do
    // not change what gets revoked.
    OutlinedButton(
        onClick = { pending = deviceId.trim() to reason },
        enabled = enabled && deviceId.isNotBlank(),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error,
        ),
    ) { Text("Retirar") }

    // Revocation is always styled as destructive; confirm clears pending before launching
    // revokeDevice.
    pending?.let { (target, motive) ->
        ConfirmOperation(
            title = "Revocar dispositivo",
            confirm = "Confirmar revocación",
            enabled = enabled,
            dismiss = { pending = null },
            action = {
                pending = null
                scope.launch { revokeDevice(controller, target, motive) }
            },
            destructive = true,
        ) {
            // "compromise" displays as "compromiso", and any other motive displays as "pérdida".
            RecoveryText(
                "Equipo: $target · motivo: " +
                    if (motive == "compromise") "compromiso" else "pérdida",
            )
            Text(
                "Se invalidarán sesiones y operaciones pendientes. La CA revocará ambos certificados.",
            )
            // The rotation and exposure warning is shown only for the compromise motive.
            if (motive == "compromise") {
                Text(
                    "Los documentos afectados requerirán rotación; las copias antiguas pueden seguir expuestas.",
                )
            }
        }
    }
}
