/*
 * Declares JNI entry points for hashing, making and verifying a backup, restoring, signing and
 * delivering, along with Int and size constants. restoreReceiving returns a Long, and deliver and
 * closeRecovery both take a recovery Long.
 */
package org.veltetia.core

object NativeRecovery {
    // Touching NativeBridge forces its initialization before any native call.
    init { NativeBridge }

    /**
     * Compile-time constants are inlined into their callers, so changing a value means rebuilding
     * those callers.
     */
    const val ENROLLMENT_DECISION = 1
    const val RECOVERY_GRANT = 2
    const val DELIVERY_ACK = 3
    const val BATCH_COMPLETE = 4
    const val DEVICE_ACTIVATE = 5
    const val BACKUP_BYTES = 162
    const val DELIVERY_CONTEXT_BYTES = 274

    external fun hash(bytes: ByteArray): ByteArray
    external fun backup(identity: Long, service: ByteArray): Array<ByteArray>
    /**
     * Returns Unit, so verification gives the caller no value to inspect.
     */
    external fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray)
    external fun restoreReceiving(identity: Long,
                                  service: ByteArray,
                                  backup: ByteArray,
                                  secret: ByteArray,
                                  sourceDevice: ByteArray,
                                  expectedReceivingPublic: ByteArray): Long
    external fun sign(identity: Long,
                      service: ByteArray,
                      action: ByteArray,
                      operation: Int,
                      payload: ByteArray,
                      trust: NativeDocumentTrust): ByteArray
    /**
     * recovery defaults to 0L when omitted, so Kotlin callers may skip it; verifyDelivery has no
     * such parameter.
     */
    external fun deliver(identity: Long,
                         service: ByteArray,
                         action: ByteArray,
                         item: NativeDeliveryInput,
                         trust: NativeDocumentTrust,
                         recovery: Long = 0L): Array<ByteArray>
    external fun verifyDelivery(identity: Long,
                                service: ByteArray,
                                action: ByteArray,
                                item: NativeDeliveryInput,
                                packet: ByteArray,
                                signature: ByteArray,
                                trust: NativeDocumentTrust): ByteArray
    /**
     * Takes a recovery Long, the type that deliver accepts and restoreReceiving returns.
     */
    external fun closeRecovery(recovery: Long)
}
