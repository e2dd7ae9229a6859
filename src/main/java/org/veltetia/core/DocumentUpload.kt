/*
 * Drives case selection and encrypted document publication for this client. Selecting a case
 * checks the server's case record against the locally held encryption context (revision and
 * sharing mode) and narrows the author's own recipient entry to this device. Uploading validates
 * the file, encrypts and seals it, stages the result as the single pending upload, then posts it
 * through retryUpload. The pending upload is the shared mutable state: it blocks new uploads until
 * retryUpload succeeds or clear discards it. Case modes are persisted through current/save so that
 * a later switch from joint to direct raises a warning.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class DocumentUpload(
    private val config: ProfileConfig,
    private val identity: Long,
    private val signerProfile: Int,
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val view: () -> DocumentView,
    private val keepAuthorEndorsement: (String, Long, String, ByteArray) -> Unit,
    private val confirmAuthorEndorsement: (String) -> Unit,
    private val submitEndorsements: () -> String?,
    private val cryptography: DocumentCryptography,
    private val entropy: ClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * At most one staged upload at a time; it owns the encrypted envelope until publication is
     * confirmed or clear wipes it.
     */
    private var pendingUpload: PendingUpload? = null

    fun listCases() {
        val cases = http.pages("/cases").map { DocumentContexts.case(it) }
        update { it.copy(cases = cases, message = "Casos autorizados actualizados.") }
    }

    fun selectCase(caseId: String) {
        // The return value is discarded, so this call matters only for the checking it performs
        // before caseId is placed into the request path.
        Encoding.hex(caseId, 16)
        val selected = DocumentContexts.case(http.json("GET", "/cases/$caseId"))
        // The server must return the case that was asked for, and archived cases cannot be
        // selected.
        require(selected.id == caseId && !selected.archived) { "El caso está archivado." }
        val context = repository.encryption(caseId)
        // The revision in the locally held encryption context must equal the server's case
        // revision; a mismatch means the policy changed since the context was fetched.
        require(context.revision("case_revision") == selected.revision) { "La política cambió. Consulte el caso de nuevo." }
        val mode = contextMode(context)
        if (mode != selected.sharingMode) throw ClientProblem("La política cambió. Consulte el caso de nuevo.")
        // For the author's own person entry, only this device is kept, matching the rule in
        // uploadFile that the author's part goes to this device.
        val recipients = DocumentContexts.recipients(context).map { recipient ->
            if (recipient.personId == config.personId) {
                recipient.copy(devices = recipient.devices.filter { device -> device.deviceId == config.deviceId })
            } else {
                recipient
            }
        }
        val documents = http.pages("/cases/$caseId/documents").map { DocumentContexts.document(it) }
        // Every listed document must belong to the selected case, or the whole selection fails
        // before any state changes.
        require(documents.all { it.caseId == caseId })
        // The warning is computed before rememberMode so that it compares against the previously
        // remembered mode.
        val warning = downgradeWarning(caseId, mode)
        // Unconfirmed, so a remembered joint mode is never overwritten here by direct, and the
        // warning keeps appearing on later selections.
        rememberMode(caseId, mode, false)
        val notice = (if (mode == "direct") {
            "Directo: cada destinatario abre con su clave."
        } else {
            "Conjunto: cliente + ${selected.threshold} abogados."
        }) + " Elija un receptor por persona; el autor usa este dispositivo."
        update {
            it.copy(
                selectedCase = selected,
                recipients = recipients,
                documents = documents,
                modeWarning = warning,
                message = notice,
            )
        }
    }

    fun refreshDocuments() {
        val selected = view().selectedCase ?: return
        val caseId = selected.id
        val documents = http.pages("/cases/$caseId/documents").map { DocumentContexts.document(it) }
        require(documents.all { it.caseId == caseId })
        // The result is discarded if the user switched to another case while the pages were
        // loading.
        update { current ->
            if (current.selectedCase?.id != caseId) current else current.copy(
                documents = documents,
            )
        }
    }

    fun uploadFile(
        name: String,
        mime: String,
        bytes: ByteArray,
        recipients: Map<String, String>,
        documentId: String?,
        confirmedMode: String?,
    ) {
        // The outer finally zeroes the caller's plaintext array whether the upload succeeds or
        // fails, so callers must not reuse it afterwards.
        try {
            check(pendingUpload == null) { "Resuelva o descarte la carga pendiente antes de crear otra." }
            val metadata = FileContent.validate(name, bytes, mime)
            val selected = checkNotNull(view().selectedCase) { "Seleccione un caso." }
            val context = repository.encryption(selected.id)
            require(context.revision("case_revision") == selected.revision) { "La política cambió. Consulte el caso de nuevo." }
            val mode = contextMode(context)
            if (mode != selected.sharingMode) throw ClientProblem("La política cambió. Consulte el caso de nuevo.")
            // Any mode other than joint requires the caller to pass "direct" as the confirmed
            // mode.
            requireModeConfirmed(mode, confirmedMode)
            val confirmedDirect = confirmedMode == "direct"
            require(recipients[config.personId] == config.deviceId) { "El autor debe recibir su parte en este dispositivo." }
            val devices = DocumentContexts.selectedDevices(context, recipients)
            // When documentId is given, a new version of that document is created; the document
            // must be in the selected case and owned by the author.
            val existing = documentId?.let {
                Encoding.hex(it, 16)
                DocumentContexts.document(http.json("GET", "/documents/$it"))
            }
            existing?.let {
                require(it.caseId == selected.id && it.ownerPersonId == config.personId)
                // Guards the increment below against overflow.
                require(it.currentVersion < Long.MAX_VALUE)
            }
            // Example: an existing document at version 3 keeps its id and gets version 4; with no
            // documentId a fresh id is drawn and the version is 1.
            val resolvedDocumentId = existing?.id ?: entropy.action()
            val version = existing?.let { it.currentVersion + 1 } ?: 1L
            // A fresh id per upload; it is sealed as the action id and must be echoed back as
            // upload_id in retryUpload.
            val uploadId = entropy.action()
            val revision = context.revision("case_revision")
            val threshold = context.objectAt("policy").objectAt("participants").number("threshold").toInt()
            val envelope = cryptography.fileEncode(
                metadata.name.encodeToByteArray(),
                metadata.mime.encodeToByteArray(),
                bytes,
            )
            // The inner finally zeroes the encoded file once sealing and staging are done or have
            // failed.
            try {
                val manifest = DocumentContexts.manifest(
                    config,
                    signerProfile,
                    resolvedDocumentId,
                    version,
                    envelope.size,
                    threshold,
                    devices,
                    mode,
                    entropy,
                )
                val freshTrust = repository.trust(devices)
                val serviceId = Encoding.hex(config.serviceId, 32)
                val selectedCaseId = Encoding.hex(selected.id, 16)
                val actionId = Encoding.hex(uploadId, 16)
                // Trust for the chosen devices is looked up fresh, then combined with the case
                // context before sealing.
                val trust = repository.atUse(context, freshTrust)
                val encoded = trace.measure<Array<ByteArray>>(
                    TraceFlow.PUBLICAR,
                    DocumentTrace.SEAL,
                    DocumentTrace.sealPrimitive(mode),
                    DocumentTrace.SEAL_STANDARD,
                    { DocumentTrace.sealed(manifest, envelope.size, it) },
                ) {
                    cryptography.seal(identity, serviceId, selectedCaseId, revision, actionId, manifest, envelope, trust)
                }
                // Sobre, firma y firma de conformidad; el sobre no puede superar el tamaño máximo.
                require(encoded.size == 3 && encoded[0].size <= MAXIMUM_ENVELOPE_BYTES)
                // The conformity endorsement is kept only when the author manages the case;
                // otherwise it is wiped unused.
                val conformityEndorsement = encoded[2]
                if (config.personId == selected.managerPersonId) {
                    keepAuthorEndorsement(resolvedDocumentId, version, uploadId, conformityEndorsement)
                } else {
                    conformityEndorsement.fill(0)
                }
                // First versions are posted under the case, later versions under the document.
                val path = if (version == 1L) {
                    "/cases/${selected.id}/documents"
                } else {
                    "/documents/$resolvedDocumentId/versions"
                }
                // Staged before any network call, so a failed post leaves everything needed to
                // call retryUpload again.
                pendingUpload = PendingUpload(
                    id = uploadId,
                    caseId = selected.id,
                    documentId = resolvedDocumentId,
                    version = version,
                    path = path,
                    envelope = encoded[0],
                    signature = Encoding.base64(encoded[1]),
                    revision = revision,
                )
                // The raw signature bytes are wiped because only the base64 copy is kept.
                encoded[1].fill(0)
                // With explicit direct confirmation, a remembered joint mode may now be replaced
                // by direct.
                rememberMode(selected.id, mode, confirmedDirect)
                update {
                    it.copy(
                        uploadPending = true,
                        modeWarning = null,
                        message = "Sobre cifrado preparado; publicando.",
                    )
                }
                // If this throws, the upload stays pending and uploadPending stays true until
                // a later retry succeeds.
                retryUpload()
            } finally {
                envelope.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }

    fun retryUpload() {
        val pending = checkNotNull(pendingUpload) { "No hay una carga pendiente." }
        val response = http.json(
            "POST",
            pending.path,
            pending.envelope,
            pending.id,
            mapOf(
                "Content-Type" to "application/octet-stream",
                "Sdoc-Case-Revision" to pending.revision.toString(),
                "Sdoc-Upload-Signature" to pending.signature,
            ),
        )
        // The response must echo the upload id, this device, the document and case, the expected
        // version and the exact envelope size; any mismatch leaves the upload pending.
        require(response.id("upload_id") == pending.id)
        require(response.id("device_id") == config.deviceId)
        val document = DocumentContexts.document(response.objectAt("document"))
        require(document.id == pending.documentId && document.caseId == pending.caseId)
        val version = response.objectAt("version")
        require(version.id("document_id") == pending.documentId)
        require(version.revision("version") == pending.version)
        require(version.number("envelope_bytes") == pending.envelope.size.toLong())
        trace.record(
            TraceFlow.PUBLICAR,
            DocumentTrace.PUBLISH,
            DocumentTrace.signaturePrimitive(signerProfile),
            DocumentTrace.signatureStandard(signerProfile),
            fields = { DocumentTrace.published(pending.envelope, pending.signature, pending.version) },
        )
        // Confirmed before the pending upload is cleared, using the same upload id under which the
        // endorsement was kept.
        confirmAuthorEndorsement(pending.id)
        pendingUpload = null
        // The staged envelope is wiped only after the pending reference is dropped, so nothing can
        // repost wiped bytes.
        pending.envelope.fill(0)
        val notice = "Documento ${document.id}, versión ${pending.version}, publicado."
        update {
            // The published document replaces any older entry with the same id, but only if its
            // case is still the one selected.
            val documents = if (it.selectedCase?.id != document.caseId) {
                it.documents
            } else {
                it.documents.filterNot { current -> current.id == document.id } + document
            }
            it.copy(
                documents = documents,
                uploadPending = false,
                message = notice,
            )
        }
        // A failure here does not undo the publication; it only changes the notice.
        val endorsementNotice = try {
            submitEndorsements()
        } catch (_: Exception) {
            "La firma de conformidad quedó pendiente de envío; reintente más tarde."
        }
        // A non-null detail is appended to the publication notice; null leaves the notice
        // unchanged.
        update { it.copy(message = endorsementNotice?.let { detail -> "$notice $detail" } ?: notice) }
    }

    fun requireSelectedModeConfirmed(confirmedMode: String?) {
        val selected = checkNotNull(view().selectedCase) { "Seleccione un caso." }
        requireModeConfirmed(selected.sharingMode, confirmedMode)
    }

    /**
     * Non-null while an upload is staged but not confirmed, which tells the caller that
     * retryUpload or clear is needed.
     */
    fun unpublished(): String? = pendingUpload?.id

    fun clear() {
        // Wipes the staged ciphertext before dropping it.
        pendingUpload?.envelope?.fill(0)
        pendingUpload = null
    }

    // Todo modo que no sea conjunto exige confirmar explícitamente el modo directo.
    private fun requireModeConfirmed(mode: String, confirmedMode: String?) {
        if (mode != "joint" && confirmedMode != "direct") {
            throw ClientProblem(DIRECT_CONFIRMATION_PROBLEM)
        }
    }

    private fun contextMode(context: JsonObject): String =
        DocumentContexts.sharingMode(context.objectAt("policy").objectAt("participants"))

    /**
     * Only a joint-to-direct change warns; a direct-to-joint change or an unknown case gives null.
     */
    private fun downgradeWarning(caseId: String, mode: String): String? =
        if (current().caseModes[caseId] == "joint" && mode == "direct") {
            MODE_DOWNGRADE_WARNING
        } else {
            null
        }

    private fun rememberMode(caseId: String, mode: String, confirmed: Boolean) {
        val state = current()
        val known = state.caseModes[caseId]
        // Skips the write when nothing changes, and keeps joint over an unconfirmed direct; a new
        // case or any other change is saved.
        if (known == mode || known == "joint" && mode == "direct" && !confirmed) return
        save(state.copy(caseModes = state.caseModes + (caseId to mode)))
    }
}

/*
 * Private upload messages and an envelope size limit. One message asks the user to confirm direct
 * mode, and the other warns when a joint case is now announced as direct.
 */
private const val DIRECT_CONFIRMATION_PROBLEM = "Este caso está en modo directo: cada destinatario recibirá la clave completa del documento. Confirme el modo directo para subirlo."

private const val MAXIMUM_ENVELOPE_BYTES = 16_980_274

private const val MODE_DOWNGRADE_WARNING = "Este caso era conjunto y ahora el servidor lo anuncia como directo. La política del caso no va firmada por la administración: confirme el cambio con ella antes de subir, porque en directo cada destinatario puede abrir solo."
