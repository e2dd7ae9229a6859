/*
 * Draws the joint access request controls for one document from a DocumentView and a
 * CaseAdminView. It shows the caller's own pending opening, then the selected request with its
 * actions and the other holders' decisions, then a row for each other request on the case's
 * documents. Two remembered slots, authorize and reject, hold the request waiting for
 * confirmation. A non-null slot shows the matching AlertDialog, and clearing it closes the dialog.
 * Actions launch SessionController calls on a composition-bound scope. RequestIdentity and
 * requesterDevice supply the metadata lines that the panel and both dialogs share.
 *
 * Defines the fixed icon, button and text content for the joint-opening request controls, each
 * stored as a top-level composable lambda so every use shares one instance.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.AccessItem
import org.veltetia.core.CaseAdminView
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController
import org.veltetia.core.pollAccess

/** Controles de las solicitudes de acceso conjunto de un documento. */
@Composable
fun RequestControls(
    controller: SessionController,
    view: DocumentView,
    people: CaseAdminView,
    enabled: Boolean
) {
    // Launched controller calls run in this scope, which Compose cancels when the composable
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Each slot holds the request picked for a confirmation dialog, and null means that dialog is
    // closed. The value survives recomposition, but it is lost when the composable leaves
    // composition.
    val authorize = remember { mutableStateOf<AccessItem?>(null) }
    val reject = remember { mutableStateOf<AccessItem?>(null) }
    // The time is converted to whole Unix seconds, so 12_345 ms becomes 12. It is read again on
    // every recomposition, so it reflects when the screen last recomposed.
    val nowUnix = System.currentTimeMillis() / 1_000
    // The auto-refresh effect below is composed only when RefreshPlan.followedRequest returns a
    // non-null value for this view and time.
    val autoAccess = RefreshPlan.followedRequest(view, nowUnix)
    if (autoAccess != null) {
        // The ready lambda reads the dialog slots each time it is called. It therefore returns
        // false while either confirmation dialog is open, not a value captured at composition.
        // Refreshing goes through controller.pollAccess at the OPENING interval.
        AutoRefreshEffect(
            controller = controller,
            key = AutoRead.OPENING to autoAccess,
            intervalMillis = AutoRead.OPENING.intervalMillis,
            ready = { authorize.value == null && reject.value == null },
            read = { controller.pollAccess() }
        )
    }

	// Apertura propia en curso:
	if (view.pendingRequestId != null) {
		// This row appears only while view.pendingRequestId is set. Its two icon buttons launch
		// refreshAccess and cancelAccess and follow the enabled flag.
		ListRow(
			icon = SdocIcons.schedule,
			title = "Mi apertura en curso",
			trailing = {
				IconButton(onClick = { scope.launch { refreshAccess(controller) } },
					enabled = enabled, content = refreshOpeningIcon)
				IconButton(onClick = { scope.launch { cancelAccess(controller) } },
					enabled = enabled, content = cancelOpeningIcon)
            }
        )
    }
	// Solicitud seleccionada para participación o apertura final:
	view.selectedRequest?.let { selected ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The rotation flag is derived once from the selected request's intent. It picks both
            // the key or lock-open icon and that icon's content description.
            val rotation = RequestLabels.isRotation(selected.intent)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
	    // Rotación y apertura son visualmente distinguibles:
                Icon(
                    if (rotation) SdocIcons.key else SdocIcons.lockOpen,
                    if (rotation) "Rotación" else "Apertura",
                    tint = MaterialTheme.colorScheme.primary
                )
                // The fixed gap separates the icon from the title. The title's weight(1f) takes
                // the remaining width, which pushes the status chip to the row's end.
                Spacer(Modifier.width(12.dp))
                Text(
                    DocumentLabels.version(
                        selected.documentId,
                        selected.version,
                        view.documents,
                        view.cases
                    ),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                // Both the chip's label and its kind come from the same request state.
                StatusChip(
                    HeaderLabels.requestState(selected.state),
                    HeaderLabels.requestKind(selected.state)
                )
            }
            // The action row is composed only when at least one of the two actions is allowed, so
            // no empty spaced row is left behind.
            if (view.canContribute || view.canDecline) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (view.canContribute) {
                        // Pressing Authorize does not contact the controller. It stores the
                        // selected request in authorize, and the confirmation dialog then appears
                        // on the next recomposition.
                        Button(
                            onClick = { authorize.value = selected },
                            enabled = enabled
                        ) {
                            Text("Autorizar...",softWrap = false, maxLines = 1 , overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (view.canDecline) {
                        // Reject works like Authorize: it only fills the reject slot to open its
                        // dialog. The error content colour marks it as the destructive choice.
                        OutlinedButton(
                            onClick = { reject.value = selected },
                            enabled = enabled,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error
                            )
                        ) { Text("Rechazar...",softWrap = false, maxLines = 1 ,overflow = TextOverflow.Ellipsis)}
                    }
                }
            }
            if (view.canOpen) {
                // Unlike Authorize and Reject, this action launches openDocument at once, with no
                // confirmation dialog.
                Button(
                    onClick = { scope.launch { openDocument(controller) } },
                    enabled = enabled
                ) { Text("Abrir aquí",softWrap = false, maxLines = 1,overflow = TextOverflow.Ellipsis) }
            }
            // This is the short identity without details, so the document line and raw identifiers
            // are left out here.
            RequestIdentity(selected, view, people)
            // Estados conocidos de otros titulares:
            selected.decisions.forEach { decision ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each decision's person ID is resolved to a display name against people.me
                    // and people.people.
                    Text(
                        HeaderLabels.name(decision.personId, people.me, people.people),
                        Modifier.weight(1f)
                    )
                    StatusMark(
                        HeaderLabels.decision(decision.decision),
                        HeaderLabels.decisionKind(decision.decision)
                    )
                }
            }
        }
    }
        }
    // Apertura ajena a la que el emisor podría contribuir:
    val caseDocumentIds = view.documents.map { it.id }.toSet()
    // Only requests whose documentId is among view.documents are listed, with the set giving
    // constant-time membership checks. The selected request is skipped because the panel above
    // already shows it. For example, with documents a and b and requests on a and c, only the
    // request on a gets a row, unless it is the selected one.
    view.requests.filter { it.documentId in caseDocumentIds }.forEach { request ->
        if (request.id == view.selectedRequest?.id) return@forEach
        val rotation = RequestLabels.isRotation(request.intent)
        // Tapping a row launches inspectRequest with that request. The row follows the shared
        // enabled flag.
        ListRow(
            icon = if (rotation) SdocIcons.key else SdocIcons.lockOpen,
            title = DocumentLabels.version(
                request.documentId, request.version, view.documents, view.cases
            ),
            supporting = HeaderLabels.name(request.requesterPersonId, people.me, people.people),
            enabled = enabled,
            onClick = { scope.launch { inspectRequest(controller, request) } },
            trailing = {
                StatusChip(
                    HeaderLabels.requestState(request.state),
                    HeaderLabels.requestKind(request.state)
                )
            }
        )
    }
	// Rechazo con confirmación explícita:
    reject.value?.let { request ->
		val ready = enabled && view.selectedRequest?.id == request.id
        // Confirm is allowed only while controls are enabled and the request is still the selected
        // one. If the selection changes after the dialog opens, the dialog stays up but cannot
        // confirm. Confirming clears reject before launching declineRequest, so the dialog closes
        // whatever the call's outcome. Cancel and outside dismissal only clear the slot.
        AlertDialog(
            onDismissRequest = { reject.value = null },
            title = { 
                org.veltetia.android.ui.DialogTitle(
                    imageVector = SdocIcons.block,
                    title = "Rechazar solicitud"
                )
            },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                // details = true adds the document version line and the collapsible raw
                // identifiers to the dialog body.
                RequestIdentity(request = request, view = view, people = people, details = true)
                // The body warns that a rejection is final and that taking part again needs
                // another opening.
                Text("El rechazo es definitivo; participar después requiere otra apertura.")
                }
            },
            confirmButton = {
                ConfirmButton(
                    text = "Confirmar rechazo",
                    enabled = ready,
                    destructive = true,
                    action = {
                        reject.value = null
                        scope.launch { declineRequest(controller, request) }
                    }
                )
            },
            dismissButton = {
                TextButton(onClick = { reject.value = null }) { Text("Cancelar",softWrap = false, maxLines = 1,overflow = TextOverflow.Ellipsis) }
            }
        )
    }
    authorize.value?.let { request ->
		val ready = enabled && view.selectedRequest?.id == request.id
        // This dialog mirrors the rejection dialog, including the same ready rule and the slot
        // being cleared before the launch. Its title and effect text depend on the request's
        // intent, and confirming launches contributeRequest.
        AlertDialog(
            onDismissRequest = { authorize.value = null },
            title = {
                Text(RequestLabels.contributionTitle(request.intent))
            },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                RequestIdentity(request = request, view = view, people = people, details = true)
                Text(RequestLabels.contributionEffect(request.intent))
                }
            },
            confirmButton = {
                ConfirmButton(
                    text = "Confirmar autorización",
                    enabled = ready,
                    action = {
                        authorize.value = null
                        scope.launch { contributeRequest(controller, request) }
                    }
                )
            },
            dismissButton = {
                TextButton(onClick = { authorize.value = null }) { Text("Cancelar",softWrap = false, maxLines = 1,overflow = TextOverflow.Ellipsis) }
            }
        )
    }
}

/** Identidad de la solicitud; con `details` añade el documento y los identificadores. */
@Composable
private fun RequestIdentity(
    request: AccessItem,
    view: DocumentView,
    people: CaseAdminView,
    details: Boolean = false
) {
    // With details on, the document version line comes first, ahead of the purpose and requester
    // lines.
    if (details) {
        MetaLine(
            SdocIcons.document,
            DocumentLabels.version(request.documentId, request.version, view.documents, view.cases)
        )
    }
    // The purpose line is added only when RequestLabels.purpose returns a value for this intent.
    RequestLabels.purpose(request.intent)?.let {
        MetaLine(SdocIcons.key, it)
    }
	// Titular y equipo destinatario no comparten símbolo:
    MetaLine(SdocIcons.person, HeaderLabels.name(request.requesterPersonId, people.me, people.people))
    // The requester device resolves to an icon and label pair. Unknown devices fall back to a
    // generic icon and a short ID.
    val device = requesterDevice(request.requesterDeviceId, view)
    MetaLine(device.first, device.second)
    // The expiry time is shown through DocumentLabels.date.
    MetaLine(SdocIcons.timer, DocumentLabels.date(request.expiresAt))
    if (details) {
        // The raw request, document and device IDs sit in a collapsible section, so they stay
        // available without crowding the summary.
        Collapsible(
            title = "Detalles",
            icon = SdocIcons.info
        ) {
            RecoveryText("Solicitud: ${request.id}")
            RecoveryText("Documento: ${request.documentId}")
            RecoveryText("Equipo destinatario: ${request.requesterDeviceId}")
        }
    }
}

/** Icono y nombre del equipo solicitante según los destinatarios del documento. */
fun requesterDevice(
    deviceId: String,
    view: DocumentView
): Pair<ImageVector, String> {
    // The search flattens every recipient's devices in list order and takes the first device whose
    // ID matches. If an ID appears more than once, the earliest recipient's entry wins.
    val device = view.recipients
        .flatMap { it.devices }
        .firstOrNull { it.deviceId == deviceId }
    // When no recipient lists this device, the result falls back to the generic device icon and
    // HeaderLabels.shortId of the raw ID.
    return if (device == null) {
        SdocIcons.device to HeaderLabels.shortId(deviceId)
    } else {
        // A known device gets the icon for its device class together with its own label.
        ApprovalLabels.classIcon(device.deviceClass) to device.label
    }
}

/**
 * Icons carry a contentDescription so screen readers can announce the action, since the icons have
 * no visible label.
 */
private val refreshOpeningIcon: @Composable () -> Unit = {
    Icon(SdocIcons.refresh, contentDescription = "Actualizar mi apertura")
}

private val cancelOpeningIcon: @Composable () -> Unit = {
    Icon(SdocIcons.close, contentDescription = "Cancelar mi apertura")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val authorizeOpeningButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.key, "Autorizar apertura")
}

private val rejectButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.close, "Rechazar")
}

private val openHereButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.lockOpen, "Abrir en este equipo")
}

private val backTextButton: @Composable RowScope.() -> Unit = {
    Text("Volver")
}

private val rejectInvitationText: @Composable () -> Unit = {
    Text("Rechazar esta invitación")
}

private val backButtonSecondary: @Composable RowScope.() -> Unit = {
    Text("Volver")
}
