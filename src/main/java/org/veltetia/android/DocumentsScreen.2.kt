/*
 * Shows the case and document screen for a signed-in session. It reads three state flows from the
 * SessionController, loads cases and access requests once, and then polls cases, documents and
 * access requests on a timer. Tapping a case row asks the controller to select that case. The
 * case's detail block goes under a row when CaseRows.detailUnder returns one, or after the list
 * when CaseRows.detailAfter does. Tapping a document toggles a local VersionSelection that reveals
 * DocumentActions. The uploading, error and selection values live in remember, so they survive
 * recomposition but reset when the screen leaves composition.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentItem
import org.veltetia.core.SessionController
import org.veltetia.core.pollAccessRequests
import org.veltetia.core.pollCases
import org.veltetia.core.pollDocuments

@Composable
@OptIn(ExperimentalLayoutApi::class)
fun DocumentsScreen(controller: SessionController, files: AndroidDocumentFiles) {
    val documentView by controller.documents.collectAsState()
    val clientView by controller.state.collectAsState()
    val caseAdmin by controller.cases.collectAsState()
    val scope = rememberCoroutineScope()
    var uploading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var selection by remember { mutableStateOf<VersionSelection?>(null) }
    // Every control below takes this flag, so a busy controller, a running upload or a signed-out
    // session turns them all off together.
    val enabled = !clientView.busy && !uploading && clientView.authenticated
    // This effect is keyed on the controller, so the first load runs once per controller instance
    // and not on each recomposition.
    LaunchedEffect(controller) {
        controller.listCases()
        controller.listAccessRequests()
    }
    // The enabled lambda reads uploading, which UploadPanel sets through its callback, so polling
    // depends on whether an upload is in progress.
    AutoRefreshEffect(
        controller = controller,
        read = AutoRead.CASES,
        intervalMillis = AutoRead.CASES.intervalMillis,
        enabled = { !uploading },
    ) {
        // The three polls run one after another in this order inside a single tick.
        controller.pollCases()
        controller.pollDocuments()
        controller.pollAccessRequests()
    }
    // A manual refresh reloads both lists, and it refreshes access only when an access request is
    // currently selected.
    SectionTitle("Expedientes", action = {
        scope.launch {
            controller.listCases()
            controller.listAccessRequests()
            if (documentView.selectedRequest != null) controller.refreshAccess()
        }
    }, enabled = enabled)
    NoticeText(documentView.message)
    errorMessage?.let { InlineError(it) }
    documentView.modeWarning?.let { InlineError(it) }
    RequestControls(controller, documentView, caseAdmin, enabled)
    OpenedDocumentPanel(controller, files, documentView, enabled)
    documentView.signature?.let { signature ->
        SignatureView(controller, files, signature, documentView, enabled)
    }
    if (documentView.cases.isEmpty()) {
        EmptyState(SdocIcons.folder, "Sin expedientes")
    }
    // Detail block of a case: header, upload controls and its documents.
    val caseBlock: @Composable (CaseItem) -> Unit = { detail ->
        val canEdit = enabled && !detail.archived
        val primary = documentView.selectedRequest == null && documentView.opened == null
        CaseHeader(detail, HeaderLabels.name(detail.clientPersonId, caseAdmin.me, caseAdmin.people))
        if (UploadOffer.canPrepare(detail)) {
            // canEdit is false for archived cases, so their upload controls are disabled.
            // UploadPanel reports upload progress and errors back through the two setter lambdas.
            UploadPanel(controller, files, documentView, canEdit, { uploading = it }, { errorMessage = it })
        } else {
            MetaLine(SdocIcons.computer, "Se publica desde el escritorio")
        }
        documentView.documents.forEach { document ->
            val ref = VersionRef(document.id, document.currentVersion)
            // Tapping a document toggles the selection. If document 5 is selected, tapping it
            // again sets the selection to null. Tapping document 7 instead replaces it with a
            // QUERY selection of document 7's current version.
            ListRow(
                icon = SdocIcons.document,
                label = DocumentLabels.document(document.id, documentView.documents),
                detail = "Versión ${document.currentVersion}",
                selected = selection?.version?.documentId == document.id,
                enabled = enabled,
                onClick = { selection = if (selection?.version?.documentId == document.id) null else VersionSelection(ref, SelectionPurpose.QUERY) },
            )
            if (selection?.version?.documentId == document.id) {
                // Ownership compares the document's owner with the session's person id, and
                // DocumentActions uses it to decide whether to offer Rotar.
                val owner = document.ownerPersonId == clientView.personId
                // primary is true only when no access request is selected and no document is
                // opened, and it makes the open action a filled button.
                DocumentActions(controller, document, detail, owner, primary, canEdit) {
                    selection = it
                }
            }
        }
    }
    // Clicking a case clears the document selection before switching cases, so actions for a
    // document from another case do not stay open.
    documentView.cases.forEach { detail ->
        val opened = CaseRows.detailUnder(detail, documentView)
        ListRow(
            icon = SdocIcons.folder,
            label = detail.code,
            selected = opened != null,
            enabled = enabled,
            onClick = {
                selection = null
                scope.launch { controller.selectCase(detail.id) }
            },
            trailing = { if (detail.archived) StatusChip("Archivado", StatusKind.NEUTRAL) },
        )
        opened?.let { caseBlock(it) }
    }
    // This covers a detail block that CaseRows places after the whole list rather than under a
    // specific row.
    CaseRows.detailAfter(documentView)?.let { caseBlock(it) }
    // This retry button is shown only when UploadOffer.canRetry allows it, and it calls
    // retryUpload.
    if (UploadOffer.canRetry(documentView)) {
        OutlinedButton(onClick = { scope.launch { controller.retryUpload() } }, enabled = enabled) {
            Text("Publicar siguiente")
        }
    }
    // onRequest does the same thing as the open button in DocumentActions: it marks the version
    // OPEN and then requests access to it.
    SignaturesSection(
        controller = controller,
        files = files,
        view = documentView,
        selection = selection,
        onSignature = { selection = VersionSelection(it, SelectionPurpose.QUERY) },
        onRequest = { version ->
            selection = VersionSelection(version, SelectionPurpose.OPEN)
            scope.launch { controller.requestAccess(version.documentId, version.version) }
        },
        enabled = enabled,
    )
}

/**
 * Shows chips for the case's sharing mode and client name. The key icon appears only when
 * sharingMode is exactly "direct", and every other value gets the group icon.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun CaseHeader(detail: CaseItem, name: String) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StatusChip(
            DocumentLabels.caseMode(detail),
            StatusKind.NEUTRAL,
            if (detail.sharingMode == "direct") SdocIcons.key else SdocIcons.group,
        )
        HeaderChip(name, SdocIcons.person, "Cliente")
    }
}

/**
 * Shows the actions for the selected document: open, Firma and, when allowed, Rotar. Every action
 * targets the document's currentVersion.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun DocumentActions(
    controller: SessionController,
    document: DocumentItem,
    detail: CaseItem,
    owner: Boolean,
    primary: Boolean,
    enabled: Boolean,
    onSelect: (VersionSelection) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ref = VersionRef(document.id, document.currentVersion)
    // Both button styles share this lambda, so they behave the same. The selection is set to OPEN
    // right away, before the access request starts in the coroutine.
    val onOpen = {
        onSelect(VersionSelection(ref, SelectionPurpose.OPEN))
        scope.launch { controller.requestAccess(document.id, document.currentVersion) }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (primary) {
            Button(onClick = onOpen, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                ButtonContent(DocumentLabels.openIcon(detail), DocumentLabels.openAction(detail))
            }
        } else {
            OutlinedButton(onClick = onOpen, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                ButtonContent(DocumentLabels.openIcon(detail), DocumentLabels.openAction(detail))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(
                onClick = { scope.launch { controller.inspectSignature(document.id, document.currentVersion) } },
                enabled = enabled,
            ) { Text("Firma") }
            // Rotar appears only for the owner and only outside "direct" mode. For example, an
            // owner of a document in a "direct" case does not see it.
            if (owner && detail.sharingMode != "direct") {
                TextButton(
                    onClick = { scope.launch { controller.requestRotation(document.id, document.currentVersion) } },
                    enabled = enabled,
                ) { Text("Rotar") }
            }
        }
    }
}
