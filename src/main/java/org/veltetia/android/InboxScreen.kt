/*
 * Renders the inbox of access requests, reading document, session and case state from the
 * controller's flows so that the screen recomposes on every change. The list is loaded once on
 * entry, polled on a timer, and can be reloaded by hand. Each request row is labelled as the
 * device's own request or by the requester's name, and its status is worked out from the request
 * state, expiry and this person's decision. Tapping a row selects that request on the controller
 * and then opens the cases screen.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.AccessItem
import org.veltetia.core.CaseAdminView
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController
import org.veltetia.core.pollAccessRequests

@Composable
fun InboxScreen(controller: SessionController, nowSeconds: Long, openCases: () -> Unit) {
    val scope = rememberCoroutineScope()
    val document by controller.documents.collectAsState()
    val client by controller.state.collectAsState()
    val cases by controller.cases.collectAsState()
    // Refresh and every row share this flag, so all input is blocked while a call runs or before
    // sign-in.
    val enabled = !client.busy && client.authenticated
    // Keyed on controller, so the list loads once per controller rather than on every
    // recomposition.
    LaunchedEffect(controller) {
        controller.listAccessRequests()
    }
    AutoRefreshEffect(controller, AutoRead.INBOX, AutoRead.INBOX.intervalMillis) {
        controller.pollAccessRequests()
    }
    SectionTitle("Bandeja", refresh = { scope.launch { controller.listAccessRequests() } }, enabled = enabled)
    DivergenceAlarmCards(document, openCases)
    if (document.pendingEndorsements > 0) {
        StatusChip("Firmas por enviar: ${document.pendingEndorsements}", StatusKind.PENDING)
    }
    if (document.requests.isEmpty()) {
        EmptyState(SdocIcons.inbox, "Sin invitaciones")
    }
    // Inside the launched coroutine, inspectRequest finishes before openCases runs, so the cases
    // screen opens with the request already selected.
    document.requests.forEach { request ->
        InvitationRow(
            request = request,
            personId = client.personId,
            deviceId = client.deviceId,
            nowSeconds = nowSeconds,
            view = document,
            cases = cases,
            enabled = enabled,
            open = { scope.launch { controller.inspectRequest(request.id); openCases() } },
        )
    }
}

@Composable
private fun InvitationRow(
    request: AccessItem,
    personId: String?,
    deviceId: String?,
    nowSeconds: Long,
    view: DocumentView,
    cases: CaseAdminView,
    enabled: Boolean,
    open: () -> Unit,
) {
    // Ownership is matched by device, not by person, so the same person's request from another
    // device shows the requester's name.
    val mine = request.requesterDeviceId == deviceId
    // If this person has no decision entry, this is null, and the status falls through to the
    // decision label for null.
    val myDecision = request.decisions.firstOrNull { it.personId == personId }
    val requester = HeaderLabels.name(request.requesterPersonId, cases.me, cases.people)
    val rotation = RequestLabels.isRotation(request.intent)
    // The comparison is inclusive: with expiresAt 100 and nowSeconds 100, the request already
    // counts as expired.
    val expired = request.expiresAt <= nowSeconds
    ListRow(
        icon = if (rotation) SdocIcons.key else SdocIcons.lockOpen,
        title = DocumentLabels.version(request.documentId, request.version, view.documents, view.cases),
        supporting = if (mine) "Mi solicitud" else requester,
        selected = view.selectedRequest?.id == request.id,
        enabled = enabled,
        onClick = open,
    ) {
        InvitationStatus(request, mine, myDecision?.decision, expired)
    }
}

@Composable
private fun InvitationStatus(request: AccessItem, ownRequest: Boolean, decision: String?, expired: Boolean) {
    // The first match wins. For example, a pending, unexpired request awaiting my decision shows
    // its expiry date, a settled request shows its final state, an expired pending one shows
    // "Vencida", and otherwise my recorded decision is shown.
    if (request.state == "pending" && !expired && (ownRequest || decision == "pending")) {
        StatusChip(
            DocumentLabels.date(request.expiresAt),
            StatusKind.PENDING,
            description = if (ownRequest) HeaderLabels.requestState(request.state) else HeaderLabels.decision(decision),
        )
    } else if (request.state != "pending") {
        StatusMark(HeaderLabels.requestState(request.state), HeaderLabels.requestKind(request.state))
    } else if (expired) {
        StatusChip("Vencida", StatusKind.NEUTRAL)
    } else {
        StatusMark(HeaderLabels.decision(decision), HeaderLabels.decisionKind(decision))
    }
}

@Composable
fun EmptyState(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the text beside it carries the meaning for
        // screen readers.
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
