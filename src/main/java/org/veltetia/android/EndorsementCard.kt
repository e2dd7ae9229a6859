/*
 * Renders the signatures panel for one document version: it picks the version to show, refreshes
 * and polls that version's endorsements, and shows their status, signers and actions. The shown
 * version is the selection's version, or the opened version when nothing is selected.
 * `versionToRefresh` decides which version is refreshed. The boolean `pendingSign` links the sign
 * button to the confirmation dialog. Signing and evidence export are offered only when the shown
 * version is the opened one.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import org.veltetia.core.SessionController
import org.veltetia.core.DocumentView
import org.veltetia.core.pollEndorsements
import org.veltetia.core.RefreshIntervals
import org.veltetia.core.refreshEndorsements
import org.veltetia.core.retryPendingEndorsements
import org.veltetia.core.signOpenedVersion

/** The version whose endorsements are refreshed: a query selection's own version; any other
 * selection only while it points at the opened version, and none when it points elsewhere. */
internal fun versionToRefresh(
    selection: VersionSelection?,
    opened: VersionRef?,
): VersionRef? = when {
    selection == null -> opened
    // A query selection is refreshed even when it points away from the opened version; for any
    // other purpose, a selection of a different version yields null and nothing is refreshed.
    selection.purpose == SelectionPurpose.QUERY -> selection.version
    selection.version == opened -> opened
    else -> null
}

/**
 * Composes the panel from top to bottom: the pending-signature retry, the title, the status, the
 * signers, the actions and the limitations notice. It returns early when there is no version to
 * show.
 */
@Composable
internal fun SignaturesSection(
    controller: SessionController,
    files: AndroidDocumentFiles,
    view: DocumentView,
    selection: VersionSelection?,
    select: (VersionRef) -> Unit,
    open: (VersionRef) -> Unit,
    enabled: Boolean,
) {
    // This scope is tied to the composition, so refresh, retry and sign jobs launched from clicks
    // are cancelled when the section leaves it.
    val scope = rememberCoroutineScope()
    // Remembered across recompositions; set by the sign button and cleared by either dialog
    // action.
    var pendingSign by remember { mutableStateOf(false) }

    val opened = view.openedVersion
    // Turns the opened version into a VersionRef so it can be compared with `==` against the
    // selection and the shown version.
    val openedRef = opened?.let { VersionRef(it.documentId, it.version) }
    // The selected version is shown when there is one; otherwise the opened version.
    val shown = selection?.version ?: openedRef

    // Refresh the endorsements again whenever the target or the opened version changes.
    val refreshTarget = versionToRefresh(selection, openedRef)
    // A change in either key cancels the running refresh and starts a new one; a null target
    // starts nothing.
    LaunchedEffect(refreshTarget, opened) {
        refreshTarget?.let { controller.refreshEndorsements(it.documentId, it.version) }
    }

    // This block comes before the early return, so the retry chip still appears when there is no
    // version to show.
    if (view.pendingEndorsements > 0) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusChip("Firmas por enviar: ${view.pendingEndorsements}", StatusKind.PENDING)
            Spacer(Modifier.width(4.dp))
            // Retries sending the signatures still pending.
            IconButton(
                onClick = { scope.launch { controller.retryPendingEndorsements() } },
                enabled = enabled,
            ) { Icon(SdocIcons.refresh, "Enviar firmas pendientes") }
        }
    }

    // With neither a selection nor an opened version, nothing below this line is composed.
    val versionRef = shown ?: return

    val label = DocumentLabels.version(
        versionRef.documentId, versionRef.version, view.documents, view.cases,
    )
    SectionTitle(
        "Firmas · $label",
        MaterialTheme.typography.titleMedium,
        refresh = { scope.launch { controller.refreshEndorsements(versionRef.documentId, versionRef.version) } },
        enabled = enabled,
    )

    // The link selects the opened version rather than reopening it, and appears only while another
    // version is shown.
    if (openedRef != null && openedRef != versionRef) {
        TextButton(onClick = { select(openedRef) }) { Text("Ir a la última versión") }
    }

    // The view's endorsement can belong to a different version, for example before the refresh for
    // a new target lands; then `displayed` is null and no status or signers are drawn.
    val displayed = view.endorsement?.takeIf {
        it.documentId == versionRef.documentId && it.version == versionRef.version
    }
    // collectAsState makes a change to the controller state recompose the panel, so the polling
    // decision is re-evaluated.
    val personId = controller.state.collectAsState().value.personId
    // Poll the shown version's endorsements every five seconds while RefreshPlan asks for it.
    if (RefreshPlan.followsEndorsements(displayed, personId)) {
        // The polling interval is given in milliseconds, so FAST_MILLIS means every five seconds.
        AutoRefreshEffect(
            controller,
            versionRef,
            RefreshIntervals.FAST_MILLIS,
            read = {
                controller.pollEndorsements(versionRef.documentId, versionRef.version)
            },
        )
    }
    // The shown version must equal the opened one, and the opened version's intent must be exactly
    // "open".
    val isOpenedCurrent = opened != null && openedRef == versionRef && opened.intent == "open"

    if (displayed != null) {
        val signatureStatus = DocumentLabels.badge(displayed)
        // A divergent endorsement replaces the status chips with a warning banner.
        if (displayed.divergence) {
            WarningBanner(signatureStatus.text) {
                // The opened version offers its evidence export; any other version offers to open it.
                if (isOpenedCurrent) {
                    EvidenceExportButton(controller, files, opened, enabled)
                } else {
                    OutlinedButton(onClick = { open(versionRef) }, enabled = enabled) { Text("Ver versión") }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatusChip(
                    text = signatureStatus.text,
                    kind = DocumentLabels.kind(signatureStatus.tone),
                    icon = if (signatureStatus.tone == BadgeTone.SIGNED) SdocIcons.verifiedFilled else null,
                    description = signatureStatus.description,
                )
                // The version's sharing mode is shown only when it differs from its case's.
                if (displayed.sharingMode != caseMode(versionRef, view)) {
                    StatusChip(
                        text = DocumentLabels.versionMode(displayed.sharingMode),
                        kind = StatusKind.NEUTRAL,
                        icon = SdocIcons.group,
                    )
                }
            }
        }
        // Shown under the banner or the chips alike.
        displayed.problem?.let { InlineError(it) }
        // Signing is offered only for the opened version.
        if (isOpenedCurrent && displayed.canSign) {
            Button(
                onClick = { pendingSign = true },
                enabled = enabled, modifier = Modifier.fillMaxWidth(),
            ) { Text("Firmar conformidad") }
        }
        // Signer cards are drawn in the order of the signers list.
        displayed.signers.forEach { SignerCard(it) }
    }
    // A divergent version offers its export inside the warning banner above instead.
    if (isOpenedCurrent && (displayed == null || !displayed.divergence)) {
        EvidenceExportButton(controller, files, opened, enabled)
    }

    // Confirm before signing with this device's key.
    if (pendingSign) {
        // The confirm action checks canSign again, so if the endorsement changes after the tap,
        // signing is disabled. onConfirm clears the flag before launching the signature.
        ConfirmOperation(
            title = "Firmar conformidad",
            confirm = "Firmar con este equipo",
            enabled = enabled && displayed?.canSign == true,
            dismiss = { pendingSign = false },
            action = {
                pendingSign = false
                scope.launch { controller.signOpenedVersion() }
            },
        ) {
            Text("Firmará con la clave de este equipo el contenido que abrió y autenticó: $label.")
            Text("La firma queda registrada en el servidor y no se puede retirar.")
        }
    }

    // Always composed last, whether or not an endorsement is displayed.
    Collapsible("Alcance de la firma", SdocIcons.info) { LimitationsNotice() }
}

/**
 * The sharing mode of the case holding the target's document, or null when that case is unknown.
 */
private fun caseMode(target: VersionRef, view: DocumentView): String? =
    view.documents.firstOrNull { it.id == target.documentId }?.caseId?.let { caseId ->
        view.cases.firstOrNull { it.id == caseId } ?: view.selectedCase?.takeUnless { it.id != caseId }
    }?.sharingMode

@Composable
internal fun LimitationsNotice() {
    // A fixed list of notices, each drawn as one small paragraph in the order listed.
    listOf(
        "No hay sello de tiempo: la hora mostrada es la de registro del servidor y no forma parte de la firma.",
        "Los certificados provienen de la CA de laboratorio del despacho; no son e.firma ni de un prestador acreditado.",
        "Firmar acredita que el equipo del firmante abrió y autenticó el contenido, no que la persona lo leyó.",
        "Sin sello de tiempo no se puede afirmar que una firma sea anterior a la revocación o al vencimiento de su certificado.",
        "Si este equipo ve un caso por primera vez ya en modo directo, no puede saber si antes era conjunto. Sólo el administrador puede pasar un caso de conjunto a directo.",
        "Los nombres los informa el servidor; la identidad de cada firma es la persona del certificado, mostrada bajo el nombre con la huella de su identificador.",
    ).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
}
