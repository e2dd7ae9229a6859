/*
 * Coordinates a document session around one DocumentView StateFlow, which DocumentAccess,
 * EndorsementWorkflow and DocumentUpload all change through the shared update function. The class
 * handles signature inspection and export, listing access requests and publishing an opened
 * rotation, and forwards every other action to those collaborators. Envelope bytes loaded for
 * inspection stay in signedEnvelope until they are replaced, fail verification or are cleared, and
 * each of those paths zeroes them. The collaborators reach each other through lambdas and method
 * references, so the order of the property initializers matters.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException

internal class DocumentWorkflow(
    private val config: ProfileConfig,
    private val identity: Long,
    private val signerProfile: Int,
    private val clock: ClientClock,
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val cryptography: DocumentCryptography = JniDocumentCryptography,
    private val entropy: ClientEntropy = SecureClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    private val mutableState = MutableStateFlow(DocumentView())
    /**
     * Holds the last verified envelope so that exportSignature can write it later, and is null
     * until inspectSignature succeeds.
     */
    private var signedEnvelope: SignedEnvelope? = null

    val state: StateFlow<DocumentView> = mutableState

    internal val access = DocumentAccess(
        config,
        identity,
        clock,
        http,
        repository,
        ::update,
        cryptography,
        entropy,
        trace,
    )

    val endorsements = EndorsementWorkflow(
        config,
        identity,
        http,
        repository,
        current,
        save,
        ::update,
        { state.value },
        access::export,
        { upload.unpublished() },
        cryptography,
        entropy,
    )

    /**
     * This is initialized after endorsements, which reads upload only through a lambda. That
     * lambda must not run while EndorsementWorkflow is being constructed.
     */
    private val upload: DocumentUpload = DocumentUpload(
        config,
        identity,
        signerProfile,
        http,
        repository,
        current,
        save,
        ::update,
        { state.value },
        endorsements::keepAuthorEndorsement,
        endorsements::confirmUpload,
        endorsements::submitPending,
        cryptography,
        entropy,
        trace,
    )

    /**
     * Applies change to the current view and publishes the result, so every collaborator edits the
     * same state.
     */
    private fun update(change: (DocumentView) -> DocumentView) {
        mutableState.value = change(state.value)
    }

    fun listCases() = upload.listCases()

    /**
     * Restores the message from before read even when read throws, so read cannot leave a message
     * of its own.
     */
    fun keepingMessage(read: () -> Unit) {
        val message = state.value.message
        try {
            read()
        } finally {
            update { it.copy(message = message) }
        }
    }

    fun selectCase(caseId: String) = upload.selectCase(caseId)

    fun refreshDocuments() = upload.refreshDocuments()

    fun uploadFile(
        name: String,
        mime: String,
        bytes: ByteArray,
        recipients: Map<String, String>,
        documentId: String?,
        confirmedMode: String? = null,
    ) {
        upload.uploadFile(name, mime, bytes, recipients, documentId, confirmedMode)
    }

    fun retryUpload() = upload.retryUpload()

    fun inspectSignature(documentId: String, version: Long) {
        // Zeroes and drops any earlier envelope first, so a failed inspection never leaves a stale
        // one available for export.
        clearSignature()
        val native = repository.version(documentId, version)
        try {
            verify(native)
            val envelope = SignatureSidecar.signed(
                documentId,
                version,
                native.envelope,
                native.envelopeHash,
                native.signingCertificate,
            )
            signedEnvelope = envelope
            update { it.copy(signature = envelope.info) }
        } catch (exception: Throwable) {
            // On any failure the loaded envelope bytes are zeroed before the exception is
            // rethrown.
            native.envelope.fill(0)
            throw exception
        }
    }

    /**
     * Only RuntimeException is wrapped in a user-facing ClientProblem that keeps the cause. The
     * CRL bytes are zeroed in every case.
     */
    private fun verify(loaded: NativeDocumentVersion) {
        val trust = repository.trust(emptyList())
        try {
            cryptography.verifyVersion(identity, loaded, trust)
        } catch (exception: RuntimeException) {
            throw ClientProblem(
                "No se pudo verificar la firma de esta versión.",
            ).apply { initCause(exception) }
        } finally {
            trust.crl.fill(0)
        }
    }

    /**
     * This needs a successful inspectSignature first. An IOException from write becomes a message
     * and is not rethrown, while other exceptions propagate.
     */
    fun exportSignature(fileName: String, write: (ByteArray, ByteArray) -> Unit) {
        val envelope = signedEnvelope ?: throw ClientProblem("Consulte primero la firma.")
        val sidecar = SignatureSidecar.json(envelope, fileName)
        try {
            write(envelope.envelope, sidecar)
        } catch (exception: IOException) {
            update { it.copy(message = "No se pudo guardar el sobre. Elija otra carpeta.") }
            return
        }
        update { it.copy(message = "Guardados $fileName y $fileName.sig.json.") }
    }

    fun clearSignature() {
        signedEnvelope?.envelope?.fill(0)
        signedEnvelope = null
        update { it.copy(signature = null) }
    }

    fun listAccessRequests() {
        val requests = http.pages("/access-requests").map(AccessResponses::item)
        update { it.copy(requests = requests, message = "Solicitudes autorizadas actualizadas.") }
    }

    fun requestAccess(documentId: String, version: Long) =
        access.request(documentId, version)

    fun requestRotation(documentId: String, version: Long) =
        access.request(documentId, version, "rotate")

    /**
     * Selects the rotation case and checks the mode confirmation before rotating, so a refused
     * confirmation fails before access.rotate runs.
     */
    fun publishOpenedRotation(
        recipients: Map<String, String>,
        confirmedMode: String? = null,
    ) {
        val caseId = access.rotationCase()
        selectCase(caseId)
        upload.requireSelectedModeConfirmed(confirmedMode)
        access.rotate { documentId, version, nextCase, name, mime, bytes ->
            require(nextCase == caseId)
            val document = DocumentContexts.document(http.json("GET", "/documents/$documentId"))
            // The upload goes ahead only if the server still shows the opened version as current,
            // in the same case, and config.personId owns the document. Otherwise require throws.
            require(document.currentVersion == version && document.caseId == nextCase)
            require(document.ownerPersonId == config.personId) {
                "Sólo la persona propietaria publica la nueva versión."
            }
            // Passing documentId uploads against the existing document instead of creating a new
            // one.
            uploadFile(name, mime, bytes, recipients, documentId, confirmedMode)
        }
    }

    fun inspectRequest(requestId: String) = access.inspect(requestId)

    fun contribute(deviceId: String, requestId: String) = access.contribute(deviceId, requestId)

    fun declineRequest(requestId: String) = access.decline(requestId)

    fun refreshAccess() = access.refresh()

    fun pollAccess() = access.poll()

    fun openDocument() = access.open()

    fun cancelAccess() = access.cancel()

    fun exportOpenedFile(write: (String, String, ByteArray) -> Unit) = access.export(write)

    fun clearOpenedFile() = access.clearFile()

    fun expire() = access.expire()

    fun failure(failure: Exception) {
        val message = userMessage(
            failure,
            "No se completó la operación documental. Revise sesión, permisos, " +
                "contexto y conexión.",
        )
        update {
            it.copy(
                message = message,
            )
        }
    }

    /**
     * The finally block resets upload, the envelope and the view even if access.clear throws. The
     * view is replaced with a fresh DocumentView rather than edited through update.
     */
    fun clear() {
        try {
            access.clear()
        } finally {
            upload.clear()
            signedEnvelope?.envelope?.fill(0)
            signedEnvelope = null
            mutableState.value = DocumentView()
        }
    }
}
