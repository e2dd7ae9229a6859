/*
 * Declares the native cryptography operations that recovery code calls; every operation except
 * hash and closeRecovery takes an identity handle and service bytes. restoreReceiving returns a
 * Long handle that callers keep and later release with closeRecovery, and deliver's recovery
 * argument defaults to 0.
 */
package org.veltetia.core

interface RecoveryCryptography {
    fun backup(identity: Long, service: ByteArray): Array<ByteArray>
    fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray)
    fun restoreReceiving(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray, sourceDevice: ByteArray, expectedReceivingPublic: ByteArray): Long
    fun closeRecovery(recovery: Long)
    fun deliver(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, trust: NativeDocumentTrust, recovery: Long = 0): Array<ByteArray>
    fun verifyDelivery(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, packet: ByteArray, signature: ByteArray, trust: NativeDocumentTrust): ByteArray
    fun sign(identity: Long, service: ByteArray, action: ByteArray, operation: Int, payload: ByteArray, trust: NativeDocumentTrust): ByteArray
    fun hash(bytes: ByteArray): ByteArray
}
