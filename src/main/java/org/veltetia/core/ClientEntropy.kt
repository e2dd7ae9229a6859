/*
 * Supplies bytes; action() hex-encodes 16 of them into an idempotency key.
 */
package org.veltetia.core

interface ClientEntropy {
    fun bytes(size: Int): ByteArray
    fun action(): String = Encoding.hex(bytes(16))
}
