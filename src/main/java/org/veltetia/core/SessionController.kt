/*
 * Runs one device's client session. It owns the persisted client state, a single login lease, and
 * the enrollment, document, case and recovery workflows, which all read and save that same state
 * through shared lambdas. Every public action goes through operation, which serializes work under
 * one mutex in a non-cancellable context, marks the view busy, and turns failures into a published
 * message. Document and recovery actions also check the lease before and after the action, and
 * they drop the session on HTTP 401. A background loop expires the lease and workflow state every
 * half second, and lock tears everything down once.
 */
package org.veltetia.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class SessionController(
    private val config: ProfileConfig,
    private val handle: Long,
    initialState: PublicClientState,
    persist: (PublicClientState) -> Unit,
    private val transport: HttpTransport = UrlConnectionTransport(),
    private val clock: ClientClock = SystemClientClock,
    deliveryStore: DurableDeliveryStore = UnavailableDeliveryStore,
    private val cryptography: ClientCryptography = ClientCryptography(),
    private val entropy: ClientEntropy = SecureClientEntropy,
    internal val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Set only inside lock while gate is held. Together with closing, it makes checkOpen fail, so
     * no save or guarded call proceeds after locking.
     */
    private var closed: Boolean = false
    /**
     * Serializes every operation, the expiry loop and lock, so the lease and workflow state are
     * never changed by two coroutines at once.
     */
    internal val gate: Mutex = Mutex()
    /**
     * Set outside the mutex so that running and queued work sees the lock request at once;
     * publish, operation and the expiry loop all stop early on it.
     */
    internal val closing: AtomicBoolean = AtomicBoolean(false)
    private val savedState: PersistentClientState = PersistentClientState(
        initialState,
        persist
    )
    private val publicState: PublicClientState
        get() = savedState.value
    /**
     * Null means signed out. login replaces it, and clearSession and revokeSession null it; its
     * validity and scope drive both authorization helpers.
     */
    private var lease: SessionLease? = null
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, so only lock's cancel ends
     * the expiry loop.
     */
    private val lifetime: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
    private val identity: PublicIdentity = PublicIdentity(cryptography.identity.identityPublic(handle)[0], config)
    private val signerProfile: Int = cryptography.identity.signingProfile(handle)
    /**
     * view reads savedState, identity and signerProfile, so those properties must stay declared
     * above this one.
     */
    private val mutableState: MutableStateFlow<ClientView> = MutableStateFlow(view(ClientView().message))
    public val state: StateFlow<ClientView> = mutableState
    /**
     * ClientHttp is given checkOpen as its callback.
     */
    private val http: ClientHttp = ClientHttp(config, transport) { checkOpen() }
    /**
     * The verifier gets lambdas, not a snapshot, so it always reads the latest saved state and can
     * drop the session itself.
     */
    private val verifier: CertificateVerifier = CertificateVerifier(config, handle, http, clock, { publicState }, { save(it) }, { clearSession() }, cryptography.identity)
    internal val enrollment: EnrollmentWorkflow = EnrollmentWorkflow(config, handle, http, clock, { publicState }, { save(it) }, verifier, cryptography.identity, entropy)
    /**
     * Document requests authorize through documentAuthorization, which demands a normal-scope
     * lease; recoveryHttp below accepts any valid lease.
     */
    private val documentHttp: DocumentHttp = DocumentHttp(config, transport) { documentAuthorization() }
    /**
     * Throws IllegalStateException when no certificates have been saved yet.
     */
    private val documentRepository: DocumentRepository = DocumentRepository(config, documentHttp, clock, verifier, {
        checkNotNull(publicState.certificates)
    }, deliveryStore, cryptography.recovery)
    internal val documentWorkflow: DocumentWorkflow = DocumentWorkflow(
        config,
        handle,
        signerProfile,
        clock,
        documentHttp,
        documentRepository,
        { publicState },
        { save(it) },
        cryptography.documents,
        entropy
    )
    public val documents: StateFlow<DocumentView> = documentWorkflow.state
    internal val caseAdministration: CaseAdministration = CaseAdministration(config, documentHttp, entropy)
    public val cases: StateFlow<CaseAdminView> = caseAdministration.state
    private val recoveryHttp: DocumentHttp = DocumentHttp(config, transport) { recoveryAuthorization() }
    private val recoveryRepository: RecoveryRepository = RecoveryRepository(config, handle, recoveryHttp, clock, verifier, { publicState }, { save(it) }, signerProfile, cryptography.recovery, entropy)
    internal val recoveryWorkflow: RecoveryWorkflow = RecoveryWorkflow(recoveryRepository, deliveryStore)
    public val recovery: StateFlow<RecoveryView> = recoveryWorkflow.state

    init {
        // Validation runs before the loop launches, so an invalid config fails the constructor
        // with no background work started.
        config.validate()
        // Every half second, drop an expired session and let the workflows expire stale state.
        lifetime.launch {
            // The loop sleeps before its first pass and checks closing again after each pass, so
            // it stops even before lock cancels the scope.
            if (closing.get()) return@launch
            delay(500L)
            while (true) {
                gate.withLock {
                    // An invalid lease is closed and cleared, then the expiry message is
                    // published; this runs under gate, so it cannot interleave with an operation.
                    lease?.let { if (!it.valid(clock)) { clearSession(); publish(SESSION_EXPIRED_MESSAGE) } }
                    documentWorkflow.expire()
                    recoveryWorkflow.expire()
                }
                if (closing.get()) return@launch
                delay(500L)
            }
        }
    }

    public suspend fun enroll() = operation {
        enrollment.enroll()
        publish("Solicitud guardada. Comparta el ID con quien autoriza el alta y consulte su estado.")
    }

    public suspend fun restartEnrollment() = operation {
        // Restart is allowed only without certificates and after the enrollment reached one of
        // these end states; a failed check surfaces as the generic message from operation.
        check(publicState.certificates == null)
        check(publicState.enrollment?.state in listOf("rejected", "expired", "blocked", "canceled"))
        // The old enrollment is dropped from saved state before enroll runs again.
        save(publicState.copy(enrollment = null))
        enrollment.enroll()
        publish("Nueva solicitud guardada con las mismas claves. Requiere una nueva aprobación.")
    }

    public suspend fun refreshEnrollment() = operation {
        enrollment.refresh()
        publish("Estado de alta: ${publicState.enrollment?.state}.")
    }

    public suspend fun login() = operation {
        // Workflows are cleared and any previous lease is revoked first, so nothing from the
        // earlier session survives a new login; revokeSession's result is ignored here.
        documentWorkflow.clear()
        recoveryWorkflow.clear()
        caseAdministration.clear()
        revokeSession()
        val certificates = publicState.certificates ?: error("Complete primero el alta del dispositivo.")
        verifier.validate(certificates)
        lease = LoginProtocol(config, handle, http, clock, cryptography.identity).authenticate()
        // If lock started during authentication, this throws, so no success is published;
        // operation's publish is then silent because closing is set.
        checkOpen()
        publish("Sesión iniciada. Vence a los 15 minutos de su creación.")
    }

    public suspend fun logout() = operation {
        documentWorkflow.clear()
        recoveryWorkflow.clear()
        caseAdministration.clear()
        // revokeSession returns true when there was no lease or when the remote revoke reports
        // success; otherwise the lease is gone locally only.
        publish(if (revokeSession()) "Sesión cerrada." else "Sesión eliminada de este cliente. No se confirmó el cierre remoto; vencerá a los 15 minutos.")
    }

    /**
     * The password is zeroed in finally, whether the export succeeds, fails, or is skipped because
     * the store is closing.
     */
    public suspend fun exportSigningKeys(password: ByteArray, write: (ByteArray, ByteArray) -> Unit) {
        try {
            operation { publish(SigningKeyExport.export(cryptography.identity, handle, password, write)) }
        } finally {
            password.fill(0)
        }
    }

    public suspend fun lock() {
        // Marking closing and cancelling the transport before waiting for the mutex lets a running
        // operation stop at its next check instead of holding gate.
        closing.set(true)
        transport.cancel()
        // NonCancellable makes the teardown finish even if the caller's coroutine is cancelled.
        withContext(NonCancellable + dispatcher) {
            gate.withLock {
                // A second lock call finds closed set and does nothing.
                if (closed) return@withLock
                try {
                    documentWorkflow.clear()
                    recoveryWorkflow.clear()
                    CryptoTrace.shared.clear()
                    caseAdministration.clear()
                    revokeSession()
                } finally {
                    cryptography.identity.close(handle)
                    closed = true
                    // Written directly because publish returns early once closing is set.
                    mutableState.value = ClientView(
                        locked = true,
                        message = "Almacén bloqueado."
                    )
                    lifetime.cancel()
                }
            }
        }
    }

    private fun save(next: PublicClientState) {
        // Every state write first checks that the store is still open.
        checkOpen()
        savedState.save(next)
    }
    private fun checkOpen() {
        check(!closing.get() && !closed) { "El almacén está bloqueado." }
    }

    /**
     * Closes the lease locally without a remote revoke, unlike revokeSession, and resets all three
     * workflows.
     */
    internal fun clearSession() {
        lease?.close()
        lease = null
        documentWorkflow.clear()
        recoveryWorkflow.clear()
        caseAdministration.clear()
    }

    internal fun documentAuthorization(): String {
        // The lease is checked for validity first (clearing it if expired); only then is a normal
        // scope required, which fails with IllegalArgumentException otherwise.
        val header = recoveryAuthorization()
        require(lease?.scope == "normal") { "El dispositivo aún está en provisión." }
        return header
    }

    private fun recoveryAuthorization(): String {
        checkOpen()
        // Both a missing lease and an expired one clear the session before failing.
        if (lease?.valid(clock) != true) {
            clearSession()
            error("Inicie sesión para trabajar con documentos.")
        }
        // The check above leaves a non-null, valid lease here.
        return lease!!.authorization()
    }

    /**
     * The lease is checked before the action so no document request starts without one, and again
     * after it. If the lease expired during the action, the session is cleared and the failure
     * reaches the workflow. The rethrown error is caught by operation and shown as a message.
     */
    internal suspend fun documentOperation(action: () -> Unit) = operation {
        try {
            documentAuthorization()
            action()
            documentAuthorization()
        } catch (error: Exception) {
            // A 401 means the server no longer accepts the lease, so it is dropped locally.
            if (error is HttpFailure && error.status == 401) clearSession()
            documentWorkflow.failure(error)
            throw error
        }
    }

    /**
     * Each of these wrappers delegates one workflow call through documentOperation.
     */
    public suspend fun listCases() = documentOperation { documentWorkflow.listCases() }

    public suspend fun selectCase(caseId: String) = documentOperation { documentWorkflow.selectCase(caseId) }

    public suspend fun uploadFile(
        name: String,
        mime: String,
        bytes: ByteArray,
        recipients: Map<String, String>,
        documentId: String? = null,
        confirmedMode: String? = null
    ) {
        // The file bytes are zeroed after the upload attempt, whatever the outcome.
        try {
            documentOperation { documentWorkflow.uploadFile(name, mime, bytes, recipients, documentId, confirmedMode) }
        } finally {
            bytes.fill(0)
        }
    }

    public suspend fun retryUpload() = documentOperation { documentWorkflow.retryUpload() }

    public suspend fun listAccessRequests() = documentOperation { documentWorkflow.listAccessRequests() }

    public suspend fun inspectRequest(requestId: String) = documentOperation { documentWorkflow.inspectRequest(requestId) }

    public suspend fun requestAccess(documentId: String, version: Long) = documentOperation { documentWorkflow.requestAccess(documentId, version) }

    public suspend fun contribute(confirmRequesterDeviceId: String, confirmRequestId: String) = documentOperation { documentWorkflow.contribute(confirmRequesterDeviceId, confirmRequestId) }

    public suspend fun declineRequest(requestId: String) = documentOperation { documentWorkflow.declineRequest(requestId) }

    public suspend fun refreshAccess() = documentOperation { documentWorkflow.refreshAccess() }

    public suspend fun openDocument() = documentOperation { documentWorkflow.openDocument() }

    public suspend fun cancelAccess() = documentOperation { documentWorkflow.cancelAccess() }

    public suspend fun exportOpenedFile(write: (String, String, ByteArray) -> Unit) = documentOperation { documentWorkflow.exportOpenedFile(write) }

    /**
     * Uses plain operation so a local result can be cleared without a valid lease; clearSignature
     * and the backup and registration dismissals below do the same.
     */
    public suspend fun clearOpenedFile() = operation { documentWorkflow.clearOpenedFile() }

    public suspend fun inspectSignature(documentId: String, version: Long) = documentOperation { documentWorkflow.inspectSignature(documentId, version) }

    public suspend fun exportSignature(fileName: String, write: (ByteArray, ByteArray) -> Unit) = documentOperation { documentWorkflow.exportSignature(fileName, write) }

    public suspend fun clearSignature() = operation { documentWorkflow.clearSignature() }

    public suspend fun requestRotation(documentId: String, version: Long) = documentOperation { documentWorkflow.requestRotation(documentId, version) }

    public suspend fun publishOpenedRotation(recipients: Map<String, String>, confirmedMode: String? = null) = documentOperation { documentWorkflow.publishOpenedRotation(recipients, confirmedMode) }

    /**
     * prepare runs outside the try, so its failure skips recoveryWorkflow.failure and goes
     * straight to operation's generic handling.
     */
    private suspend fun recoveryOperation(prepare: () -> Unit = {}, action: () -> Unit) = operation {
        prepare()
        try {
            recoveryAuthorization()
            action()
            // The after-check is skipped when the action itself cleared the session. For example,
            // revokeDevice on this device nulls the lease, and a second check would then report a
            // spurious login error.
            if (lease != null) recoveryAuthorization()
        } catch (error: Exception) {
            if (error is HttpFailure && error.status == 401) clearSession()
            recoveryWorkflow.failure(error)
            throw error
        }
    }

    public suspend fun refreshDevices() = recoveryOperation { recoveryWorkflow.refreshDevices() }

    public suspend fun createDeliveryBatch(sourceDeviceId: String, targetDeviceId: String) = recoveryOperation { recoveryWorkflow.createDeliveryBatch(sourceDeviceId, targetDeviceId) }

    public suspend fun loadDeliveryBatch(batchId: String) = recoveryOperation { recoveryWorkflow.loadDeliveryBatch(batchId) }

    public suspend fun selectDeliveryItem(itemId: String) = recoveryOperation { recoveryWorkflow.selectDeliveryItem(itemId) }

    public suspend fun deliverSelected(confirmBatchId: String, confirmItemId: String, confirmTargetDeviceId: String) =
        recoveryOperation { recoveryWorkflow.deliverSelected(confirmBatchId, confirmItemId, confirmTargetDeviceId) }

    public suspend fun acceptSelected(confirmBatchId: String, confirmItemId: String) = recoveryOperation { recoveryWorkflow.acceptSelected(confirmBatchId, confirmItemId) }

    public suspend fun completeDeliveryBatch(lostItemIds: Set<String>, confirmLosses: Boolean) =
        recoveryOperation { recoveryWorkflow.completeDeliveryBatch(lostItemIds, confirmLosses) }

    public suspend fun cancelDeliveryBatch() = recoveryOperation { recoveryWorkflow.cancelDeliveryBatch() }

    public suspend fun continueDeliveryBatch() = recoveryOperation { recoveryWorkflow.continueDeliveryBatch() }

    public suspend fun loadRecovery(recoveryId: String) = recoveryOperation { recoveryWorkflow.loadRecovery(recoveryId) }

    public suspend fun restartRecoveryInventory(confirmRecoveryId: String) = recoveryOperation { recoveryWorkflow.restartRecoveryInventory(confirmRecoveryId) }

    public suspend fun restoreReceivingBackup(sourceDeviceId: String, backup: ByteArray, secret: ByteArray) {
        try {
            // Backup and secret are zeroed in finally after the restore attempt.
            recoveryOperation { recoveryWorkflow.restoreReceivingBackup(sourceDeviceId, backup, secret) }
        } finally {
            backup.fill(0); secret.fill(0)
        }
    }

    public suspend fun clearRestoredBackups() = operation { recoveryWorkflow.clearRestoredBackups() }

    public suspend fun createReceivingBackup(export: (ByteArray, ByteArray) -> Unit) = recoveryOperation { recoveryWorkflow.createReceivingBackup(export) }

    public suspend fun verifyReceivingBackup(backup: ByteArray, secret: ByteArray, confirmSeparateCustody: Boolean) {
        try {
            recoveryOperation { recoveryWorkflow.verifyReceivingBackup(backup, secret, confirmSeparateCustody) }
        } finally {
            backup.fill(0); secret.fill(0)
        }
    }

    public suspend fun activateReplacement(acceptLosses: Boolean) = recoveryOperation { recoveryWorkflow.activateReplacement(acceptLosses) }

    public suspend fun inspectEnrollment(enrollmentId: String) = recoveryOperation { recoveryWorkflow.inspectEnrollment(enrollmentId) }

    public suspend fun decideEnrollment(confirmEnrollmentId: String, confirmSigningKeyHash: String, confirmReceivingPublicKey: String, approve: Boolean) =
        recoveryOperation { recoveryWorkflow.decideEnrollment(confirmEnrollmentId, confirmSigningKeyHash, confirmReceivingPublicKey, approve) }

    public suspend fun authorizeRecovery(confirmEnrollmentId: String, sourceDeviceIds: Set<String>, confirmReidentification: Boolean) =
        recoveryOperation { recoveryWorkflow.authorizeRecovery(confirmEnrollmentId, sourceDeviceIds, confirmReidentification) }

    public suspend fun revokeDevice(confirmDeviceId: String, reason: String) = recoveryOperation {
        recoveryWorkflow.revokeDevice(confirmDeviceId, reason)
        // Revoking this device ends the local session at once; the remaining devices keep the
        // session.
        if (confirmDeviceId == config.deviceId) {
            clearSession()
            publish("Revocación de este equipo solicitada. Sesión cerrada.")
        }
    }

    public suspend fun registerPerson(name: String, kind: String, verified: Boolean, scheme: Int) =
        recoveryOperation(recoveryWorkflow::hidePreviousRegistration) {
            recoveryWorkflow.registerPerson(name, kind, verified, scheme)
        }

    public suspend fun dismissRegistration(personId: String) = operation {
        recoveryWorkflow.dismissRegistration(personId)
    }

    public suspend fun refreshDeviceOperation() = recoveryOperation { recoveryWorkflow.refreshDeviceOperation() }

    public suspend fun retryPendingDeviceOperation() = recoveryOperation { recoveryWorkflow.retryPendingDeviceOperation() }

    public suspend fun discardPendingDeviceOperation(confirmDiscard: Boolean) =
        recoveryOperation { recoveryWorkflow.discardPendingDeviceOperation(confirmDiscard) }

    private fun revokeSession(): Boolean {
        // No lease counts as a successful revoke.
        val active = lease ?: return true
        // The lease is nulled before the remote call, so the client is signed out even if
        // revokeRemotely throws.
        lease = null
        return active.revokeRemotely(config, transport, clock)
    }

    internal fun publish(message: String) {
        // Skipped while closing so lock's locked view is not overwritten.
        if (closing.get()) return
        val active = lease
        // An expired lease is cleared before the view is built, so authenticated and the expiry time
        // reflect it.
        if (active != null && !active.valid(clock)) clearSession()
        // The busy flag is carried over because publish can run in the middle of an operation.
        mutableState.value = view(message).copy(busy = mutableState.value.busy)
    }

    private fun view(message: String): ClientView = ClientView(
        enrollmentState = publicState.enrollment?.state,
        enrollmentId = publicState.enrollment?.id,
        authenticated = lease != null,
        scope = lease?.scope,
        expiresAt = lease?.expiresAt,
        message = message,
        signingKeyHash = identity.signingKeyHash,
        receivingPublicKey = identity.receivingPublicKey,
        personId = config.personId,
        deviceId = config.deviceId,
        signatureProfile = signerProfile
    )

    /**
     * All public work funnels through here: one action at a time under gate. Any Exception becomes
     * a published message instead of propagating, so callers never see it.
     */
    internal suspend fun operation(action: () -> Unit) = withContext(NonCancellable + dispatcher) {
        gate.withLock {
            // Operations queued behind lock return without running and without touching the busy
            // flag.
            if (closing.get()) return@withLock
            mutableState.value = mutableState.value.copy(busy = true)
            try {
                checkOpen()
                action()
            } catch (error: Exception) {
                // HttpFailure messages are shown as they are; every other failure gets one generic
                // hint about connection, time and device state.
                publish(
                    if (error is HttpFailure) error.message!!
                    else "No se pudo completar la operación. Revise la conexión, la hora y el estado del dispositivo."
                )
            } finally {
                // Busy is left alone while closing so the locked view set by lock stays intact.
                if (!closing.get()) mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }
}
