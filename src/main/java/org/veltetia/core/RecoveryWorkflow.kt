/*
 * Coordinates a device recovery flow around one RecoveryView state flow. Each user action is
 * passed to a helper for delivery, administration, people, approvals or backups, and that helper
 * reads the current view and writes back only through update. Update clears restored receiving
 * keys when the authorization grant ends or changes, and it recomputes derived flags such as
 * canActivate and hasPendingMutation. refreshDevices checks the server's record of this device and
 * person, then resumes any recovery, batch or operation whose id is stored in repository progress.
 * A leftover local operation can be retried, with the server's reply routed by the fields it
 * carries, or it can be discarded.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class RecoveryWorkflow(
    private val repository: RecoveryRepository,
    store: DurableDeliveryStore,
) {
    /**
     * The initial view takes pendingOperation from persisted progress, so a leftover retry is
     * visible before any refresh.
     */
    private val mutableState = MutableStateFlow(
        RecoveryView(pendingOperation = repository.progress.pending != null),
    )
    val state: StateFlow<RecoveryView> = mutableState

    private val backups = ReceivingBackups(repository)
    private val packets = DeliveryPackets(repository.config, store, repository.cryptography)
    /**
     * Helpers get state::value and ::update so that every change they make passes through the same
     * derivation. They share one ReceivingBackups instance, so the verified state that update
     * reads is the same one that delivery and administration use.
     */
    private val delivery = DeliveryWorkflow(repository, packets, backups, state::value, ::update)
    private val administration =
        DeviceAdministration(repository, backups, state::value, ::update)
    private val people = PersonRegistration(repository, state::value, ::update)
    private val approvals = PendingApprovals(repository, state::value, ::update)

    /**
     * A grant counts as ended when its state is not open or its expiry has been reached. For
     * example, expiresAt 100 with the clock at 100 counts as ended because the comparison is <=.
     */
    private fun grantEnded(grant: RecoveryInfo): Boolean =
        grant.state !in listOf("pending", "ready") || grant.expiresAt <= repository.clock.seconds()

    /**
     * A grant counts as replaced only when a previous one exists and its id, target or source set
     * differs. The first grant loaded, with previous null, is never treated as replaced.
     */
    private fun grantReplaced(previous: RecoveryInfo?, grant: RecoveryInfo): Boolean =
        previous != null && (
            previous.id != grant.id ||
                previous.targetDeviceId != grant.targetDeviceId ||
                previous.sourceDeviceIds != grant.sourceDeviceIds
            )

    /**
     * Open means state pending or ready and an expiry strictly after the current clock, for a
     * grant whose target is this device.
     */
    private fun isLiveGrantForThisDevice(grant: RecoveryInfo?): Boolean {
        if (grant == null) return false
        val forThisDevice = grant.targetDeviceId == repository.config.deviceId
        val open = grant.state in listOf("pending", "ready")
        return forThisDevice && open && grant.expiresAt > repository.clock.seconds()
    }

    /**
     * An activation that is pending, running or succeeded blocks another one. Any other state or
     * kind leaves activation possible.
     */
    private fun isActivationRecorded(operation: DeviceOperation?): Boolean =
        operation != null &&
            operation.kind == "activation" &&
            operation.state in listOf("pending", "running", "succeeded")

    /** Aplica el cambio y recalcula los permisos derivados de la vista. */
    private fun update(change: (RecoveryView) -> RecoveryView) {
        val view = change(state.value)
        val previous = state.value.authorization
        val authorization = view.authorization
        // Restored receiving keys are dropped as soon as the grant they were restored under ends
        // or is swapped for another, so they are not carried into a different recovery.
        if (authorization != null && (grantEnded(authorization) || grantReplaced(previous, authorization))) {
            backups.clearRestored()
        }
        val config = repository.config
        val provisioning = view.devices.any {
            it.id == config.deviceId && it.state == "provisioning"
        }
        // Only enrollments whose purpose is "recover" need a live grant for this device. Every
        // other purpose passes this check.
        val grantAllows = config.enrollmentPurpose != "recover" || isLiveGrantForThisDevice(authorization)
        val activationRecorded = isActivationRecorded(view.operation)
        val recoveryId = view.batch?.recoveryId
        // The delivery flags are blocked only when the loaded batch belongs to the current
        // authorization and that grant has ended. A batch tied to another recovery id is left
        // alone.
        val batchGrantEnded = recoveryId != null &&
            authorization != null &&
            authorization.id == recoveryId &&
            grantEnded(authorization)
        val replacing = config.enrollmentPurpose in listOf("replace", "recover")
        // All five conditions must hold. For example, a verified backup, this device provisioning,
        // a "replace" purpose and no recorded activation gives true, while a succeeded activation
        // alone turns it false.
        val canActivate = backups.verified && provisioning && grantAllows && !activationRecorded && replacing
        val pending = repository.progress.pending != null
        val running = view.operation?.state in listOf("pending", "running")
        // The deliver, accept and complete flags can only be narrowed here. They keep whatever the
        // change set unless the batch grant has ended.
        mutableState.value = view.copy(
            backupVerified = backups.verified,
            restoredSourceDeviceIds = backups.sources,
            canDeliver = view.canDeliver && !batchGrantEnded,
            canAccept = view.canAccept && !batchGrantEnded,
            canComplete = view.canComplete && !batchGrantEnded,
            canActivate = canActivate,
            hasPendingMutation = pending || running,
            pendingOperation = pending,
        )
    }

    fun refreshDevices() {
        val config = repository.config
        val me = repository.http.json("GET", "/me")
        // These checks throw before any state changes if the server reports a different device or
        // person.
        require(me.id("device_id") == config.deviceId)
        val person = me.objectAt("person")
        require(person.id("person_id") == config.personId)
        // A missing or non-numeric signature_scheme gives null, which never equals signerProfile,
        // so the check fails.
        require((person["signature_scheme"] as? JsonPrimitive)?.longOrNull == repository.signerProfile.toLong()) {
            "El esquema de firma de la persona no es el de la clave de este dispositivo."
        }
        val devices = repository.http
            .pages("/people/${config.personId}/devices")
            .map(RecoveryCodec::device)
        // Every listed device must belong to the configured person, or the refresh stops before
        // the view is updated.
        devices.forEach { require(it.personId == config.personId) }
        update {
            it.copy(
                isAdmin = person.flag("admin"),
                devices = devices,
                message = "Dispositivos actualizados. Elija un origen y un destino de la misma persona.",
            )
        }
        // Resumption loads only what the view still lacks, so a refresh does not reload entries
        // already shown. The recovery is loaded before the batch and the operation.
        if (state.value.authorization == null) {
            repository.progress.recoveryId?.let(administration::loadRecovery)
        }
        if (state.value.batch == null) {
            repository.progress.batchId?.let(delivery::load)
        }
        if (state.value.operation == null) {
            repository.progress.operationId?.let(administration::loadOperation)
        }
    }

    fun createDeliveryBatch(source: String, target: String) {
        delivery.create(source, target)
    }

    fun loadDeliveryBatch(id: String) {
        delivery.load(id)
    }

    fun selectDeliveryItem(id: String) {
        delivery.select(id)
    }

    fun deliverSelected(
        batch: String,
        item: String,
        target: String,
    ) {
        delivery.deliver(batch, item, target)
    }

    fun acceptSelected(batch: String, item: String) {
        delivery.accept(batch, item)
    }

    fun completeDeliveryBatch(lost: Set<String>, confirmed: Boolean) {
        delivery.complete(lost, confirmed)
    }

    fun continueDeliveryBatch() {
        delivery.continueBatch()
    }

    fun cancelDeliveryBatch() {
        // The finally block clears restored sources and canDeliver even when cancel throws.
        try {
            delivery.cancel()
        } finally {
            update { it.copy(restoredSourceDeviceIds = emptyList(), canDeliver = false) }
        }
    }

    fun loadRecovery(id: String) {
        // The linked batch is loaded only for an open recovery that targets this device. Expiry is
        // not checked here.
        val recovery = administration.loadRecovery(id)
        if (
            recovery.targetDeviceId == repository.config.deviceId &&
            recovery.state in setOf("pending", "ready")
        ) {
            recovery.batchId?.let(delivery::load)
        }
    }

    fun restartRecoveryInventory(confirmedId: String) {
        // The confirmed id must match the authorization currently shown. The recovery is then
        // fetched again to check its target, open state and expiry before a forced inventory is
        // created with an empty source.
        require(state.value.authorization?.id == confirmedId) {
            "Revise la recuperación antes de reiniciar su inventario."
        }
        val recovery = administration.loadRecovery(confirmedId)
        require(
            recovery.targetDeviceId == repository.config.deviceId &&
                recovery.state in setOf("pending", "ready") &&
                recovery.expiresAt > repository.clock.seconds(),
        ) { "La recuperación ya no permite crear otro inventario." }
        delivery.create(
            sourceId = "",
            targetId = recovery.targetDeviceId,
            recovery = recovery.id,
            restart = true,
        )
    }

    fun restoreReceivingBackup(
        source: String,
        backup: ByteArray,
        secret: ByteArray,
    ) {
        // The finally block zeroes both caller arrays whether the restore succeeds or throws.
        try {
            val recoveryId = checkNotNull(state.value.authorization) {
                "Consulte primero la autorización de recuperación."
            }.id
            val recovery = administration.loadRecovery(recoveryId)
            backups.restore(source, backup, secret, recovery)
            update {
                it.copy(
                    message =
                        "Clave receptora restaurada temporalmente para $source. " +
                            "Se elimina al bloquear.",
                )
            }
        } finally {
            backup.fill(0)
            secret.fill(0)
        }
    }

    fun createReceivingBackup(
        export: (backup: ByteArray, secret: ByteArray) -> Unit,
    ) {
        // The message is set only after create returns without throwing.
        backups.create(export)
        update {
            it.copy(
                message =
                    "Respaldo exportado. Importe ambos archivos para verificar su restauración.",
            )
        }
    }

    fun verifyReceivingBackup(
        backup: ByteArray,
        secret: ByteArray,
        separateCustody: Boolean,
    ) {
        // The message is set even when verify throws. It reflects backups.verified as read after
        // the attempt.
        try {
            backups.verify(backup, secret, separateCustody)
        } finally {
            update {
                it.copy(
                    message = if (backups.verified) {
                        "Restauración del respaldo nuevo verificada."
                    } else {
                        "El respaldo no quedó verificado."
                    },
                )
            }
        }
    }

    fun clearRestoredBackups() {
        backups.clearRestored()
        update { it.copy(canDeliver = false, message = "Claves receptoras restauradas eliminadas.") }
    }

    fun inspectEnrollment(id: String) {
        administration.inspect(id)
    }

    fun decideEnrollment(id: String, signing: String, receiving: String, approve: Boolean) {
        administration.decide(id, signing, receiving, approve)
    }

    fun authorizeRecovery(id: String, sources: Set<String>, confirmed: Boolean) {
        administration.authorize(id, sources, confirmed)
    }

    fun activateReplacement(losses: Boolean) {
        administration.activate(losses)
    }

    fun revokeDevice(id: String, reason: String) {
        administration.revoke(id, reason)
    }

    fun refreshDeviceOperation() {
        administration.refreshOperation()
    }

    fun registerPerson(
        name: String,
        kind: String,
        verified: Boolean,
        scheme: Int,
    ) {
        people.register(name, kind, verified, scheme)
    }

    fun hidePreviousRegistration() {
        people.hidePrevious()
    }

    fun pendingEnrollments(personId: String?, cursor: String?): PendingEnrollmentPage =
        approvals.page(personId, cursor)

    fun pollApprovals() {
        withoutMessage(approvals::poll)
    }

    fun pollDevices() {
        withoutMessage(::refreshDevices)
    }

    /** Una sondeación que no cambia datos no limpia avisos de otra operación. */
    private fun withoutMessage(read: () -> Unit) {
        // The message captured before the read is written back afterward, even on failure. The
        // exception still propagates.
        val message = state.value.message
        try {
            read()
        } finally {
            update { it.copy(message = message) }
        }
    }

    fun dismissRegistration(personId: String) {
        people.dismiss(personId)
    }

    fun retryPendingDeviceOperation() {
        val pending = checkNotNull(repository.progress.pending)
        // Retrying an activation requires a verified receiving backup.
        require(!pending.path.endsWith("/activation") || backups.verified) {
            "Verifique otra vez el respaldo receptor antes de reintentar el corte."
        }
        if (pending.path.endsWith("/acknowledgment")) {
            // For a path such as "/c/b1/items/i2/acknowledgment", parts[2] is "b1" and parts[4] is
            // "i2".
            val parts = pending.path.split('/')
            // Guarda el paquete del ítem antes de reintentar el acuse.
            packets.persist(repository.item(parts[2], parts[4]))
        }
        val reply = try {
            repository.retry()
        } catch (failure: HttpFailure) {
            // A final refusal of a revoke drops the local pending record so it is not retried. The
            // failure is still rethrown.
            if (pending.key.startsWith("revoke:") && failure.finalRefusal) {
                repository.finish()
            }
            throw failure
        }
        // The reply type is chosen by which keys are present, tested in this order, and the first
        // match returns. Anything unmatched is decoded as an operation.
        if ("item_id" in reply) {
            val item = RecoveryCodec.item(reply)
            // The returned item must match the batch and item named in the pending path.
            require(pending.path.contains("/${item.batchId}/items/${item.id}"))
            repository.finish {
                it.copy(batchId = item.batchId)
            }
            delivery.load(item.batchId)
            delivery.select(item.id)
            return
        }
        if ("batch_id" in reply && "item_count" in reply) {
            val batch = RecoveryCodec.batch(reply)
            val restart = pending.key.startsWith("restart:")
            // Because && binds tighter than ||, this reads as not a restart, or else a key that
            // names the batch's recovery and a batch that targets this device.
            require(
                !restart || pending.key == "restart:${batch.recoveryId}" &&
                    batch.targetDeviceId == repository.config.deviceId,
            )
            repository.finish {
                // A restart empties completedBatchIds. Other batches keep the list.
                it.copy(
                    completedBatchIds = if (restart) emptyList() else it.completedBatchIds,
                    batchId = batch.id,
                )
            }
            if (restart) delivery.selectRestartedBatch(batch)
            delivery.load(batch.id)
            return
        }
        if ("recovery_id" in reply) {
            val recovery = RecoveryCodec.recovery(reply)
            repository.finish {
                it.copy(
                    recoveryId = recovery.id,
                    operationId = reply.id("operation_id"),
                )
            }
            loadRecovery(recovery.id)
            return
        }
        if ("enrollment_id" in reply) {
            val candidate = RecoveryCodec.candidate(reply, repository.cryptography)
            // The stored operation id is kept when the reply has no operation_id.
            repository.finish {
                it.copy(
                    operationId = reply.optionalId("operation_id") ?: it.operationId,
                )
            }
            update {
                it.copy(
                    candidate = candidate,
                    message = "Decisión recuperada: ${candidate.state}.",
                )
            }
            return
        }
        val operation = RecoveryCodec.operation(reply)
        repository.finish {
            it.copy(operationId = operation.id)
        }
        // A recovered device operation also drops restored receiving keys.
        backups.clearRestored()
        update {
            it.copy(
                operation = operation,
                message = "Operación recuperada: ${operation.state}.",
            )
        }
    }

    fun discardPendingDeviceOperation(confirmed: Boolean) {
        require(confirmed) {
            "Consulte primero el estado remoto y confirme el descarte del reintento local."
        }
        // Only the local retry record is removed. The message tells the user that an effect
        // already accepted by the server stays in place.
        repository.finish()
        backups.clearRestored()
        update {
            it.copy(
                message = "Reintento local descartado. " +
                    "Una operación ya aceptada por el servidor conserva su efecto.",
            )
        }
    }

    fun expire() {
        // This acts only when an authorization exists and its expiry has been reached. With no
        // authorization, nothing changes.
        if (state.value.authorization?.expiresAt?.let { it <= repository.clock.seconds() } == true) {
            clearRestoredBackups()
            update {
                it.copy(
                    canDeliver = false,
                    canAccept = false,
                    canComplete = false,
                    canActivate = false,
                )
            }
        }
    }

    fun failure(failure: Exception) {
        // The message of an HttpFailure is shown as it is. Other exceptions fall back to generic
        // text when their message is null.
        val message = if (failure is HttpFailure) {
            failure.message!!
        } else {
            failure.message
                ?: "No se completó la operación de dispositivos. Consulte su estado antes de reintentar."
        }
        update {
            it.copy(message = message)
        }
    }

    fun clear() {
        backups.clear()
        people.clear()
        // The view is replaced directly, without update, and pendingOperation is recomputed from
        // progress.
        mutableState.value = RecoveryView(pendingOperation = repository.progress.pending != null)
    }
}
