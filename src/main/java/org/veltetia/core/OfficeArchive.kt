/*
 * Validates an in-memory ZIP archive and lists its entries without extracting anything. inspect
 * starts from the end record in the last 22 bytes, then walks the central directory and the local
 * headers with one cursor each. Every local header, its name bytes, and its CRC and sizes (inline
 * or in a trailing data descriptor) must mirror the central record. Any mismatch, gap or
 * unsupported feature fails through require with IllegalArgumentException.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

private const val END_RECORD_SIGNATURE = 0x06054b50L

private const val CENTRAL_HEADER_SIGNATURE = 0x02014b50L

private const val LOCAL_HEADER_SIGNATURE = 0x04034b50L

private const val DATA_DESCRIPTOR_SIGNATURE = 0x08074b50L

private const val END_RECORD_BYTES = 22

private const val CENTRAL_HEADER_BYTES = 46

private const val LOCAL_HEADER_BYTES = 30

private const val DATA_DESCRIPTOR_BYTES = 12

/**
 * Bit 3 of the general-purpose flags means CRC and sizes follow the entry data in a descriptor
 * instead of sitting in the local header.
 */
private const val FLAG_DATA_DESCRIPTOR = 1 shl 3

private const val METHOD_STORED = 0

private const val METHOD_DEFLATED = 8

private const val UNSUPPORTED_FLAGS = 0xF7F1

internal object OfficeArchive {
    /**
     * One entry as the central directory describes it: size is the uncompressed length and
     * compressed is the stored length.
     */
    data class Entry(
        val name: String,
        val size: Long,
        val compressed: Long,
        val crc: Long,
    )

    fun inspect(data: ByteArray): List<Entry> {
        // Es un ZIP simple, sin comentario ni ZIP64; el parser habla directamente con sus bytes.
        require(data.size >= END_RECORD_BYTES)
        /**
         * Since a comment is refused, the end record must occupy exactly the last 22 bytes; a
         * 100-byte archive puts it at offset 78.
         */
        val endOffset = data.size - END_RECORD_BYTES
        val end = fileUint(data, endOffset, true)
        require(end == END_RECORD_SIGNATURE && word(data, endOffset + 20) == 0) {
            "ZIP incompleto, ZIP64 o comentarios no admitidos."
        }
        /**
         * Both disk-number fields must be zero, so split archives are refused.
         */
        require(word(data, endOffset + 4) == 0 && word(data, endOffset + 6) == 0)
        val entryCount = word(data, endOffset + 10)
        /**
         * The per-disk entry count at +8 must equal the total at +10.
         */
        require(entryCount in 1..OfficeContent.MAX_ENTRIES &&
            entryCount == word(data, endOffset + 8))
        val centralSize = fileUint(data, endOffset + 12, true)
        val centralOffset = fileUint(data, endOffset + 16, true)
        /**
         * The central directory must end exactly where the end record begins, with nothing between
         * them.
         */
        require(centralOffset + centralSize == endOffset.toLong() &&
            centralOffset < endOffset)

        val entries = ArrayList<Entry>(entryCount)
        /**
         * Local entries must start at offset 0 and be contiguous, so localCursor starts at 0 and
         * advances in step with centralCursor.
         */
        var centralCursor = centralOffset.toInt()
        var localCursor = 0
        repeat(entryCount) {
            require(centralCursor <= endOffset - CENTRAL_HEADER_BYTES)
            require(fileUint(data, centralCursor, true) == CENTRAL_HEADER_SIGNATURE)
            val flags = word(data, centralCursor + 8)
            val method = word(data, centralCursor + 10)
            require(flags and UNSUPPORTED_FLAGS == 0 &&
                method in listOf(METHOD_STORED, METHOD_DEFLATED))
            val compressed = fileUint(data, centralCursor + 20, true)
            val size = fileUint(data, centralCursor + 24, true)
            val crc = fileUint(data, centralCursor + 16, true)
            val nameLength = word(data, centralCursor + 28)
            // Name, extra and comment lengths are added to the fixed part: a 10-byte name with no
            // extra or comment gives 56, the step to the next central record.
            val headerLength = CENTRAL_HEADER_BYTES +
                nameLength +
                word(data, centralCursor + 30) +
                word(data, centralCursor + 32)
            require(nameLength in 1..255 &&
                headerLength <= endOffset - centralCursor)
            require(size <= OfficeContent.MAX_ENTRY_BYTES && compressed < centralOffset)
            require(word(data, centralCursor + 34) == 0)
            val localOffset = fileUint(data, centralCursor + 42, true)
            // Each local header must start right where the previous entry ended, so entries can
            // neither leave gaps nor overlap.
            require(localOffset == localCursor.toLong())

            // Malformed UTF-8 in the name throws CharacterCodingException instead of being
            // silently replaced.
            val centralName = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(
                    data,
                    centralCursor + CENTRAL_HEADER_BYTES,
                    nameLength,
                ))
                .toString()

            // La cabecera local no aporta verdades nuevas: debe coincidir con su espejo central.
            require(localOffset <= centralOffset - LOCAL_HEADER_BYTES)
            require(fileUint(data, localCursor, true) == LOCAL_HEADER_SIGNATURE)
            require(word(data, localCursor + 6) == flags &&
                word(data, localCursor + 8) == method)
            require(word(data, localCursor + 26) == nameLength)
            val localExtraLength = word(data, localCursor + 28)
            // The local extra length is used here, and it may differ from the central one.
            val dataOffset = localCursor + LOCAL_HEADER_BYTES + nameLength + localExtraLength
            require(dataOffset.toLong() <= centralOffset &&
                compressed <= centralOffset - dataOffset)
            for (index in 0 until nameLength) {
                require(data[localCursor + LOCAL_HEADER_BYTES + index] ==
                    data[centralCursor + CENTRAL_HEADER_BYTES + index])
            }

            // Without the descriptor flag, the local header's CRC and sizes at +14, +18 and +22
            // must equal the central values; a 10-byte name, no extra and 100 compressed bytes
            // move the cursor by 140.
            if ((flags and FLAG_DATA_DESCRIPTOR) == 0) {
                require(fileUint(data, localCursor + 14, true) == crc &&
                    fileUint(data, localCursor + 18, true) == compressed &&
                    fileUint(data, localCursor + 22, true) == size)
                localCursor += LOCAL_HEADER_BYTES + nameLength + localExtraLength +
                    compressed.toInt()
            } else {
                localCursor += LOCAL_HEADER_BYTES + nameLength + localExtraLength +
                    compressed.toInt()
                // The bound is checked twice because the optional 4-byte signature shifts the
                // descriptor, making 16 bytes after the data instead of 12.
                require(localCursor <= centralOffset - DATA_DESCRIPTOR_BYTES)
                // La firma del descriptor de datos es opcional.
                if (fileUint(data, localCursor, true) == DATA_DESCRIPTOR_SIGNATURE) {
                    localCursor += 4
                }
                require(localCursor <= centralOffset - DATA_DESCRIPTOR_BYTES)
                require(fileUint(data, localCursor, true) == crc &&
                    fileUint(data, localCursor + 4, true) == compressed &&
                    fileUint(data, localCursor + 8, true) == size)
                localCursor += DATA_DESCRIPTOR_BYTES
            }
            entries += Entry(centralName, size, compressed, crc)
            centralCursor += headerLength
        }
        /**
         * Landing anywhere else means the declared entry count disagrees with the records actually
         * present.
         */
        require(centralCursor == endOffset && localCursor == centralOffset.toInt())
        return entries
    }

    private fun word(data: ByteArray, offset: Int): Int = fileWord(data, offset, true)
}
