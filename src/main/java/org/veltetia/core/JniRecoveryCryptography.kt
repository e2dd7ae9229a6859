/*
 * Implements RecoveryCryptography by forwarding to NativeRecovery with no checks or conversions.
 * Two kinds of Long handle cross this boundary: identity, which most calls take, and a recovery
 * handle. restoreReceiving returns the recovery handle, and deliver and closeRecovery accept it.
 */
package org.veltetia.core

/** Recovery operations over the native recovery layer. */
internal object JniRecoveryCryptography : RecoveryCryptography {
    /**
     * hash is the only call here that takes no handle.
     */
    override fun hash(bytes: ByteArray): ByteArray = NativeRecovery.hash(bytes)
    override fun backup(identity: Long, service: ByteArray): Array<ByteArray> =
        NativeRecovery.backup(identity, service)

    /**
     * Returns nothing, so a backup that fails verification can reach callers only as an exception.
     */
    override fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray) =
        NativeRecovery.verifyBackup(identity, service, backup, secret)

    override fun restoreReceiving(
        identity: Long,
        service: ByteArray,
        backup: ByteArray,
        secret: ByteArray,
        sourceDevice: ByteArray,
        expectedReceivingPublic: ByteArray
    ): Long = NativeRecovery.restoreReceiving(identity, service, backup, secret, sourceDevice, expectedReceivingPublic)

    override fun closeRecovery(recovery: Long) = NativeRecovery.closeRecovery(recovery)
    /**
     * recovery is forwarded as a bare Long next to the identity handle and trust.
     */
    override fun deliver(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, trust: NativeDocumentTrust, recovery: Long): Array<ByteArray> =
        NativeRecovery.deliver(identity, service, action, item, trust, recovery)

    override fun verifyDelivery(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, packet: ByteArray, signature: ByteArray, trust: NativeDocumentTrust): ByteArray =
        NativeRecovery.verifyDelivery(identity, service, action, item, packet, signature, trust)

    override fun sign(identity: Long, service: ByteArray, action: ByteArray, operation: Int, payload: ByteArray, trust: NativeDocumentTrust): ByteArray =
        NativeRecovery.sign(identity, service, action, operation, payload, trust)
}
