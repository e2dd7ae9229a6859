/*
 * Shared recovery constants: fixed byte sizes and distinct message type tags.
 */
package org.veltetia.core

object RecoveryProtocol {
    /**
     * Sums to 162 bytes.
     */
    const val BACKUP_BYTES = 81 + 32 + 32 + 17

    const val DELIVERY_CONTEXT_BYTES = 274

    // Recovery message type tags.
    const val ENROLLMENT_DECISION = 1
    const val RECOVERY_GRANT = 2
    const val DELIVERY_ACK = 3
    const val BATCH_COMPLETE = 4
    const val DEVICE_ACTIVATE = 5
}
