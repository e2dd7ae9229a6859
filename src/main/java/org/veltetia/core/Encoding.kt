/*
 * Converts between byte arrays and strict text forms: fixed-length lowercase hex, unpadded
 * URL-safe Base64 with a byte cap, and big-endian 64-bit integers. Decoders throw on anything they
 * do not accept.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import java.util.Base64

internal object Encoding {
    fun hex(text: String, size: Int): ByteArray {
        require(text.length == 2 * size && text.all { it in '0'..'9' || it in 'a'..'f' })
        val bytes = ByteArray(size) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        // Rejects input whose decoded bytes are all zero, even when well formed.
        require(bytes.any { it != 0.toByte() }) { "Identificador nulo." }
        return bytes
    }

    fun hex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    fun base64(bytes: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun base64(text: String, maximum: Int): ByteArray {
        // Unpadded Base64 of maximum bytes needs at most (4*maximum+2)/3 characters; maximum 32
        // gives 43.
        require(text.length <= (4 * maximum + 2) / 3 && text.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' })
        val data = Base64.getUrlDecoder().decode(text)
        // Re-encoding must give back the same text, so non-canonical encodings are rejected.
        require(data.size <= maximum && base64(data) == text)
        return data
    }

    fun random(size: Int): ByteArray {
        return SecureClientEntropy.bytes(size)
    }

    fun action(): String {
        // Sixteen random bytes give a 32-character hex string.
        return hex(random(16))
    }

    fun uint64(value: String): ByteArray {
        // The text is parsed as unsigned, so values above Long.MAX_VALUE keep their bit pattern.
        return ByteBuffer.allocate(8).putLong(value.toULong().toLong()).array()
    }

    fun uint64(bytes: ByteArray, offset: Int): String {
        // Reads eight big-endian bytes at offset as an unsigned decimal string.
        return ByteBuffer.wrap(bytes, offset, 8).getLong().toULong().toString()
    }

    fun int64(bytes: ByteArray, offset: Int): Long {
        return ByteBuffer.wrap(bytes, offset, 8).getLong()
    }
}
