/*
 * Bounds-checked readers for raw file bytes. Every multi-byte read goes through fileByte, so an
 * out-of-range offset throws IllegalArgumentException instead of an index error.
 */

package org.veltetia.core

/** Rechaza imágenes con dimensiones fuera de los límites admitidos. */
internal fun fileDimensions(width: Long, height: Long) {
    // Both sides stay at most 16384, so the Long product cannot overflow. 8000 by 5000 passes,
    // while 8000 by 5001 exceeds 40,000,000.
    require(width in 1..16384 && height in 1..16384 && width * height <= 40_000_000) { "La imagen excede las dimensiones admitidas." }
}

internal fun fileByte(data: ByteArray, offset: Int): Int {
    require(offset in data.indices)
    return data[offset].toInt() and 255
}

internal fun fileWord(data: ByteArray, offset: Int, little: Boolean): Int =
    if (little) fileByte(data, offset) or (fileByte(data, offset + 1) shl 8)
    else (fileByte(data, offset) shl 8) or fileByte(data, offset + 1)

internal fun fileTri(data: ByteArray, offset: Int): Long =
    fileByte(data, offset).toLong() or (fileByte(data, offset + 1).toLong() shl 8) or
        (fileByte(data, offset + 2).toLong() shl 16)

/**
 * Builds the value most significant byte first. With little set it reads offsets 3, 2, 1 and 0, so
 * the bytes 01 00 00 00 give 1.
 */
internal fun fileUint(data: ByteArray, offset: Int, little: Boolean): Long =
    (0 until 4).fold(0L) { value, index ->
        (value shl 8) or fileByte(data, offset + if (little) 3 - index else index).toLong()
    }

/**
 * Returns false instead of throwing when the text would overrun the data, and compares char codes
 * directly with unsigned bytes.
 */
internal fun fileStarts(data: ByteArray, offset: Int, text: String): Boolean {
    if (offset < 0 || offset + text.length > data.size) return false
    return text.indices.all { fileByte(data, offset + it) == text[it].code }
}
