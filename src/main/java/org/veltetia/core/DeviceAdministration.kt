/*
 * Drives administrator and device-owner actions on enrollments, recoveries, activations,
 * revocations and operations against the recovery server, and mirrors each result into a shared
 * view. Reads go straight through `http.json`; every state change goes through
 * `repository.mutate`, whose block re-checks fresh server state, signs a binary message with the
 * supplied challenge and returns the JSON body. Afterwards `repository.finish` records the
 * resulting ids in progress, `update` swaps in a new view, and any operation the server started is
 * fetched by `loadOperation`. Methods that compare against `view().candidate` expect `inspect` to
 * have run for the same id first.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state of its own: the current view is read through `view` and replaced only through
 * `update`, so each read sees the latest applied copy.
 */
internal class DeviceAdministration(
    private val repository: RecoveryRepository,
    private val backups: ReceivingBackups,
    private val view: () -> RecoveryView,
    private val update: ((RecoveryView) -> RecoveryView) -> Unit,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    private val config = repository.config
    private val http = repository.http

    fun inspect(id: String) {
        // Decodes the id as 16 bytes only as a format check; the bytes are discarded.
        Encoding.hex(id, 16)
        val candidate = RecoveryCodec.candidate(http.json("GET", "/enrollments/$id"), repository.cryptography)
        require(candidate.id == id)
        // `decide` and `authorize` later compare against this candidate, so it is what the user
        // reviewed.
        update { it.copy(candidate = candidate, message = "Compruebe persona, finalidad y ambas claves antes de decidir.") }
    }

    fun decide(id: String, signingHash: String, receivingKey: String, approve: Boolean) {
        val reviewed = checkNotNull(view().candidate)
        // The caller's hash and key must match what is on screen, so a decision cannot be signed
        // for keys the user never saw.
        require(reviewed.id == id && reviewed.signingKeyHash == signingHash && reviewed.receivingPublicKey == receivingKey)
        val response = repository.mutate(
            key = "decision:$id:$approve:$signingHash:$receivingKey",
            method = "POST",
            path = "/enrollments/$id/decision"
        ) { challenge ->
            inspect(id)
            // `inspect` has just replaced the view's candidate with a fresh fetch, so this is the
            // server's current copy while `reviewed` keeps the on-screen one.
            val current = checkNotNull(view().candidate)
            // Only the state may differ from what was reviewed.
            require(current.copy(state = reviewed.state) == reviewed && current.state == "pending_approval")
            // Expiry is checked both before and after signing, so a slow signature is never
            // submitted after the enrollment lapses.
            require(current.expiresAt > repository.clock.seconds())
            // `&&` binds tighter than `||`: an admin may decide anything; anyone else only their
            // own person's `link` or `replace` enrollment.
            require(view().isAdmin || current.personId == config.personId && current.purpose in listOf("link", "replace"))
            val message = RecoveryCodec.decision(current, approve)
            val signerProfile = repository.signerProfile
            // `measure` returns what `block` returns, and `fields` receives that signature to build
            // the traced decision fields.
            val signature = trace.measure(
                TraceFlow.APROBACION,
                "Firmar la decisión",
                IdentityTrace.scheme(signerProfile),
                IdentityTrace.signatureStandard(signerProfile),
                fields = { signature ->
                    IdentityTrace.decisionFields(
                        current,
                        approve,
                        message,
                        signature
                    )
                },
                block = { repository.sign(challenge, RecoveryProtocol.ENROLLMENT_DECISION, message) }
            )
            require(current.expiresAt > repository.clock.seconds())
            buildJsonObject {
                put("decision", if (approve) "approve" else "reject")
                put("signature", Encoding.base64(signature))
            }
        }
        require(response.id("enrollment_id") == id)
        // Keeps the previous operation id when the response carries none.
        repository.finish { it.copy(operationId = response.optionalId("operation_id") ?: it.operationId) }
        update {
            it.copy(
                candidate = RecoveryCodec.candidate(response, repository.cryptography),
                message = "Decisión registrada."
            )
        }
        response.optionalId("operation_id")?.let(::loadOperation)
    }

    fun authorize(id: String, sources: Set<String>, confirmed: Boolean) {
        require(confirmed && view().isAdmin) { "La recuperación exige reidentificación externa y un administrador." }
        // Requires a prior `inspect` of this id and one or two source devices.
        require(view().candidate?.id == id && sources.size in 1..2)
        val response = repository.mutate(
            key = "recover:$id:${sources.sorted().joinToString(":")}",
            method = "POST",
            path = "/recoveries"
        ) { challenge ->
            val reviewed = checkNotNull(view().candidate)
            inspect(id)
            val current = checkNotNull(view().candidate)
            require(current.copy(state = reviewed.state) == reviewed)
            require(current.purpose == "recover" && current.state == "awaiting_recovery")
            sources.forEach { source ->
                require(repository.device(source).id("person_id") == current.personId && source != current.deviceId)
            }
            val recoveryId = repository.entropy.action()
            // The grant never outlives the enrollment or one day: with 3 days left it expires in
            // 86400 s; with 2 hours left it expires with the enrollment.
            val expiresAt = minOf(current.expiresAt, repository.clock.seconds() + RECOVERY_GRANT_MAX_SECONDS)
            val message = RecoveryCodec.grant(recoveryId, current, sources, expiresAt)
            val signature = repository.sign(challenge, RecoveryProtocol.RECOVERY_GRANT, message)
            require(expiresAt > repository.clock.seconds())
            buildJsonObject {
                put("recovery_id", recoveryId)
                put("enrollment_id", id)
                put("source_device_ids", JsonArray(sources.sorted().map { JsonPrimitive(it) }))
                put("expires_at", expiresAt)
                put("signature", Encoding.base64(signature))
            }
        }
        val recovery = RecoveryCodec.recovery(response)
        // The server must echo the same enrollment and exactly the requested sources.
        require(recovery.enrollmentId == id && recovery.sourceDeviceIds.toSet() == sources)
        repository.finish { it.copy(recoveryId = recovery.id, operationId = response.id("operation_id")) }
        update {
            it.copy(
                authorization = recovery,
                message = "Autorización ${recovery.id}: fuentes inhabilitadas; emisión en curso."
            )
        }
        loadOperation(response.id("operation_id"))
    }

    fun loadRecovery(id: String): RecoveryInfo {
        Encoding.hex(id, 16)
        val response = http.json("GET", "/recoveries/$id")
        val recovery = RecoveryCodec.recovery(response)
        require(recovery.id == id)
        // Non-admins may load only recoveries for their own person that target this device.
        val authorized = view().isAdmin ||
            response.id("person_id") == config.personId && recovery.targetDeviceId == config.deviceId
        require(authorized)
        // Stores the recovery id in progress before the view is updated.
        repository.saveProgress(repository.progress.copy(recoveryId = id))
        update { it.copy(authorization = recovery, message = "Recuperación $id: ${recovery.state}.") }
        loadOperation(response.id("operation_id"))
        return recovery
    }

    fun activate(acceptLosses: Boolean) {
        require(backups.verified) { "Verifique primero el respaldo receptor nuevo y su custodia separada." }
        require(config.enrollmentPurpose in listOf("replace", "recover"))
        val enrollmentId = repository.enrollmentId
        val batches = repository.progress.completedBatchIds
        // Hashing the completed batch ids puts the batch set into the idempotency key, so a
        // different set yields a different mutation.
        val digest = RecoveryCodec.idsHash(batches, repository.cryptography)
        val response = repository.mutate(
            key = "activate:$enrollmentId:$acceptLosses:${Encoding.hex(digest)}",
            method = "POST",
            path = "/enrollments/$enrollmentId/activation"
        ) { challenge ->
            require(repository.device(config.deviceId).text("state") == "provisioning")
            batches.forEach { batchId ->
                val batch = RecoveryCodec.batch(repository.batch(batchId))
                // Every batch must target this device and be finished; `complete_with_losses` also
                // needs `acceptLosses`.
                require(batch.targetDeviceId == config.deviceId && batch.state in listOf("complete", "complete_with_losses"))
                require(acceptLosses || batch.state != "complete_with_losses") {
                    "El corte requiere aceptar las pérdidas declaradas."
                }
            }
            // enrollment, person, device and replaced device ids, batch set hash, losses flag, backup flag
            val message = ByteBuffer.allocate(ACTIVATION_PAYLOAD_BYTES).apply {
                // Layout fills the 98-byte buffer exactly: four 16-byte ids (64), a 32-byte batch
                // hash, then the losses byte and the backup byte.
                put(Encoding.hex(enrollmentId, 16))
                put(Encoding.hex(config.personId, 16))
                put(Encoding.hex(config.deviceId, 16))
                // With no replaced device, as in a `recover` enrollment, the slot is 16 zero
                // bytes.
                put(config.replacesDeviceId?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
                put(RecoveryCodec.idsHash(batches, repository.cryptography))
                put((if (acceptLosses) 1 else 0).toByte())
                // Always 1 because the backup check above already passed; the JSON sends
                // `backup_verified` true to match.
                put(1)
            }.array()
            val signature = repository.sign(challenge, RecoveryProtocol.DEVICE_ACTIVATE, message)
            buildJsonObject {
                // Sorted to match the order-independent batch hash that was signed.
                put("completed_batch_ids", JsonArray(batches.sorted().map { JsonPrimitive(it) }))
                put("accept_losses", acceptLosses)
                put("backup_verified", true)
                put("signature", Encoding.base64(signature))
            }
        }
        val operation = RecoveryCodec.operation(response)
        require(operation.kind == "activation")
        repository.finish { it.copy(operationId = operation.id) }
        // Once the cutover is requested, the restored state is cleared in both the backups and the
        // view.
        backups.clearRestored()
        update {
            it.copy(
                restoredSourceDeviceIds = emptyList(),
                operation = operation,
                message = "Corte solicitado. Consulte la operación e inicie una sesión nueva cuando termine."
            )
        }
    }

    fun revoke(deviceId: String, reason: String) {
        Encoding.hex(deviceId, 16)
        // Only these four reasons are accepted; anything else fails before a request is made.
        require(reason in listOf("lost", "compromise", "replaced", "expired"))
        val response = try {
            repository.mutate("revoke:$deviceId:$reason", "POST", "/devices/$deviceId/revocations") {
                buildJsonObject {
                    put("reason", reason)
                }
            }
        } catch (failure: HttpFailure) {
            // `finish()` runs only when the refusal is final; the failure is rethrown either way.
            if (failure.finalRefusal) repository.finish()
            throw failure
        }
        val operation = RecoveryCodec.operation(response)
        repository.finish { it.copy(operationId = operation.id) }
        update { it.copy(operation = operation, message = "Revocación solicitada: ${operation.state}.") }
    }

    fun refreshOperation() {
        // Fails if no operation has been loaded into the view yet.
        loadOperation(checkNotNull(view().operation).id)
    }

    fun loadOperation(id: String) {
        Encoding.hex(id, 16)
        val operation = RecoveryCodec.operation(http.json("GET", "/operations/$id"))
        require(operation.id == id)
        // Stores the operation id in progress so later reloads can find it.
        repository.saveProgress(repository.progress.copy(operationId = id))
        update {
            it.copy(
                operation = operation,
                message = "Operación ${operation.id}: ${operation.state} (${operation.stage})."
            )
        }
    }

    private companion object {
        /**
         * 16 * 4 + 32 + 2 = 98 bytes, sized for the activation message built in `activate`.
         */
        const val ACTIVATION_PAYLOAD_BYTES = 16 * 4 + 32 + 2
        const val RECOVERY_GRANT_MAX_SECONDS = 86400L
    }
}
