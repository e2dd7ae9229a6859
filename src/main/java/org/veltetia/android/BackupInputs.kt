/*
 * Owns backup and secret byte arrays until close zero-fills both in place.
 */
package org.veltetia.android

/** Holds backup bytes and a secret; closing clears both arrays. */
class BackupInputs(val backup: ByteArray, val secret: ByteArray) : AutoCloseable {
    override fun close() {
        backup.fill(0)
        secret.fill(0)
    }
}
