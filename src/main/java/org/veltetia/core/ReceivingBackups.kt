/*
 * Manages receiving-key backups for recovery. create exports a fresh backup packet and its key,
 * and verify checks a backup against its secret and records the result in verified. restore opens
 * a native recovery handle for a disabled source device under a recovery grant. Open handles stay
 * in restored until clearRestored or clear closes them through closeRecovery.
 */
package org.veltetia.core

internal class ReceivingBackups(
    private val repository: RecoveryRepository,
) {
    /**
     * Maps each source device id to its native recovery handle; sources reports these ids sorted
     * rather than in insertion order.
     */
    private val restored = linkedMapOf<String, Long>()

    var verified = false
        private set

    val sources: List<String>
        get() = restored.keys.sorted()

    fun create(export: (packet: ByteArray, separateKey: ByteArray) -> Unit) {
        // Making a new backup cancels any earlier verification.
        verified = false
        repository.trust()
        val backupMaterial = repository.cryptography.backup(repository.identity, repository.service)
        try {
            // Native layer returns the backup packet and its separate 32-byte key.
            require(backupMaterial.size == 2 && backupMaterial[0].size == RecoveryProtocol.BACKUP_BYTES && backupMaterial[1].size == 32)
            export(backupMaterial[0], backupMaterial[1])
        } finally {
            // Both buffers are wiped even when export throws, so export must copy anything it
            // needs to keep.
            backupMaterial.forEach { it.fill(0) }
        }
    }

    fun verify(backup: ByteArray, secret: ByteArray, separateCustody: Boolean) {
        // Reset first so that a failed or refused check never leaves an earlier true result in
        // place.
        verified = false
        try {
            require(separateCustody) {
                "Confirme que el respaldo y su secreto se custodian por separado."
            }
            repository.trust()
            repository.cryptography.verifyBackup(repository.identity, repository.service, backup, secret)
            verified = true
        } finally {
            // The caller's arrays are zeroed in every case, including when verification fails.
            backup.fill(0)
            secret.fill(0)
        }
    }

    fun restore(
        sourceDeviceId: String,
        backup: ByteArray,
        secret: ByteArray,
        grant: RecoveryInfo,
    ) {
        try {
            // The grant must target this device, be unexpired, be pending or ready and list the
            // source; the source must belong to this person and already be disabled.
            require(grant.targetDeviceId == repository.config.deviceId && grant.expiresAt > repository.clock.seconds())
            require(grant.state in setOf("pending", "ready") && sourceDeviceId in grant.sourceDeviceIds)
            val source = repository.device(sourceDeviceId)
            require(source.id("person_id") == repository.config.personId)
            require(source.text("state") == "disabled") {
                "La fuente debe estar inhabilitada por la recuperación."
            }
            repository.trust()
            // Re-check expiry after refreshing trust.
            require(grant.expiresAt > repository.clock.seconds())
            val certificates = source.objectAt("certificates")
            val expectedPublic = Encoding.base64(certificates.text("receiving_public_key"), 32)
            val native = repository.cryptography.restoreReceiving(
                repository.identity,
                repository.service,
                backup,
                secret,
                Encoding.hex(sourceDeviceId, 16),
                expectedPublic,
            )
            // Release any previously restored handle for the same source.
            restored.put(sourceDeviceId, native)?.let(repository.cryptography::closeRecovery)
        } finally {
            backup.fill(0)
            secret.fill(0)
        }
    }

    /**
     * Throws IllegalStateException when restore has not succeeded for this source.
     */
    fun handle(sourceDeviceId: String): Long =
        checkNotNull(restored[sourceDeviceId]) {
            "Restaure temporalmente el respaldo receptor de la fuente."
        }

    fun clearRestored() {
        // Every handle is closed before the map is emptied, so no handle is dropped while still
        // open.
        restored.values.forEach(repository.cryptography::closeRecovery)
        restored.clear()
    }

    fun clear() {
        clearRestored()
        verified = false
    }
}
