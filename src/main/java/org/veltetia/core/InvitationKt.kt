/*
 * Lets callers test hex length without handling exceptions, because an IllegalArgumentException
 * from Encoding.hex becomes false.
 */
@file:JvmName("InvitationKt")

package org.veltetia.core

/** Indica si el texto es hex válido de `expectedBytes` bytes. */
internal fun String.validHex(expectedBytes: Int): Boolean = try {
    Encoding.hex(this, expectedBytes)
    true
} catch (_: IllegalArgumentException) {
    false
}
