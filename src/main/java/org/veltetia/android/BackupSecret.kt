/*
 * Converts a 32-byte secret to and from a text form of 64 hex digits. encode always returns
 * exactly 65 bytes ending in LF. decode accepts 64 to 66 bytes, so text with no line ending, LF or
 * CRLF reads back the same. It also checks every digit before it converts any of them.
 */
package org.veltetia.android

/** Canonical lowercase-hex encoding for backup secrets (64 hex chars + trailing newline). */
object BackupSecret {
    /**
     * Encode a 32-byte secret as 64 lowercase-hex chars + trailing newline (→ 65 bytes).
     *
     * [decode] only reads the first 64 chars.
     */
    fun encode(secret: ByteArray): ByteArray {
        require(secret.size == 32)
        val hex = "0123456789abcdef"
        val out = ByteArray(65)
        for (i in 0 until 65) {
            out[i] = if (i == 64) {
                '\n'.code.toByte()
            } else {
                // For example, byte 0xA7 at index 3 fills chars 6 and 7: even i takes the high
                // nibble 'a' and odd i takes the low nibble '7'.
                val b = secret[i / 2].toInt() and 0xff
                val nibble = if (i % 2 == 0) b ushr 4 else b and 0x0f
                hex[nibble].code.toByte()
            }
        }
        return out
    }

    /** Parse a 64-char hex secret file, optionally followed by newline bytes. */
    fun decode(encoded: ByteArray): ByteArray {
        // A size of 64 to 66 allows no trailer or up to two newline bytes, such as CRLF.
        require(encoded.size in 64..66)
        // Everything past the 64 hex chars must be newline bytes (LF/CR).
        require(encoded.drop(64).all { it == '\n'.code.toByte() || it == '\r'.code.toByte() })
        // This check runs first so that the -1 from digit never reaches the arithmetic below.
        if ((0 until 64).any { digit(encoded[it]) < 0 }) {
            throw IllegalArgumentException("El secreto requiere 64 dígitos hexadecimales.")
        }
        val out = ByteArray(32)
        for (i in 0 until 32) {
            // Chars 2i and 2i+1 form byte i, high nibble first: "a7" gives 10*16+7 = 167, which
            // toByte stores as -89.
            out[i] = (digit(encoded[2 * i]) * 16 + digit(encoded[2 * i + 1])).toByte()
        }
        return out
    }

    /** Value of an ASCII hex digit, or -1 if the byte isn't one. */
    private fun digit(value: Byte): Int {
        val v = value.toInt()
        // Uppercase digits are accepted too, so uppercase text decodes even though encode writes
        // lowercase.
        return when (v) {
            in '0'.code..'9'.code -> v - '0'.code
            in 'A'.code..'F'.code -> v - 'A'.code + 10
            in 'a'.code..'f'.code -> v - 'a'.code + 10
            else -> -1
        }
    }
}
