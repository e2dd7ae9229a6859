/*
 * Checks that a byte array is a structurally complete PNG, JPEG or GIF by walking its chunks,
 * marker segments or blocks from the start. Each declared size is bounds-checked before it is
 * skipped, and image sizes pass through fileDimensions. The data must end exactly at the
 * terminator. Bad structure fails a require, and data that runs out first reaches error.
 */
package org.veltetia.core

import java.util.zip.CRC32

/**
 * Each PNG chunk wraps its data in 12 bytes: a 4-byte length, a 4-byte type and a 4-byte CRC.
 */
private const val PNG_CHUNK_OVERHEAD = 12

private const val JPEG_START_OF_IMAGE = 0xD8

private const val JPEG_END_OF_IMAGE = 0xD9

private const val JPEG_START_OF_SCAN = 0xDA

private const val JPEG_BASELINE_FRAME = 0xC0

private const val JPEG_PROGRESSIVE_FRAME = 0xC2

private const val JPEG_MARKER_PREFIX = 0xFF

private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

private val JPEG_RESTART_MARKERS = 0xD0..0xD7

private const val GIF_IMAGE_DESCRIPTOR = 0x2C

private const val GIF_EXTENSION = 0x21

private const val GIF_TRAILER = 0x3B

private const val GIF_HEADER_BYTES = 13

private const val GIF_DESCRIPTOR_BYTES = 9

internal object ImageContent {

    /**
     * The minimum works out to 8 + 2 × 12 + 13 = 45 bytes; GIF_HEADER_BYTES serves here as the
     * 13-byte IHDR data length.
     */
    fun png(data: ByteArray) {
        // Signature, a 13-byte IHDR chunk and an empty IEND chunk at the least.
        require(data.size >= PNG_SIGNATURE.size + 2 * PNG_CHUNK_OVERHEAD + GIF_HEADER_BYTES &&
                data.copyOfRange(0, PNG_SIGNATURE.size).contentEquals(PNG_SIGNATURE))
        var offset = PNG_SIGNATURE.size
        var first = true
        var idat = false

        while (offset < data.size) {
            require(data.size - offset >= PNG_CHUNK_OVERHEAD)
            val chunkLength = fileUint(data, offset, false)
            // The length is compared with the bytes left before toInt, so an oversized length is
            // rejected before it can move offset.
            require(chunkLength <= data.size - offset - PNG_CHUNK_OVERHEAD)
            val length = chunkLength.toInt()
            val name = String(data, offset + Int.SIZE_BYTES, Int.SIZE_BYTES, Charsets.US_ASCII)
            val crc = CRC32()
            // The CRC covers the type and data but not the length field, and the stored CRC
            // follows the data.
            crc.update(data, offset + Int.SIZE_BYTES, Int.SIZE_BYTES + length)
            require(crc.value == fileUint(data, offset + Int.SIZE_BYTES + Int.SIZE_BYTES + length, false))

            // IHDR must come first and only once; width and height are read 8 and 12 bytes past
            // the chunk start.
            if (first) {
                require(name == "IHDR" && length == GIF_HEADER_BYTES)
                fileDimensions(
                    fileUint(data, offset + Int.SIZE_BYTES + Int.SIZE_BYTES, false),
                    fileUint(data, offset + Int.SIZE_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES, false),
                )
                first = false
            } else {
                require(name != "IHDR")
            }
            idat = idat || name == "IDAT"
            offset += length + PNG_CHUNK_OVERHEAD

            // IEND must be empty, follow at least one IDAT and end the data exactly, so trailing
            // bytes are rejected.
            if (name == "IEND") {
                require(length == 0 && idat && offset == data.size)
                return
            }
        }
        error("PNG incompleto.")
    }

    fun jpeg(data: ByteArray) {
        require(data.size >= 6 && fileByte(data, 0) == JPEG_MARKER_PREFIX &&
                fileByte(data, 1) == JPEG_START_OF_IMAGE)
        var offset = 2
        var frame = false
        var scan = false
        while (offset < data.size) {
            require(fileByte(data, offset) == JPEG_MARKER_PREFIX)
            // Repeated 0xFF bytes are fill before a marker and are skipped.
            do offset++ while (offset < data.size && fileByte(data, offset) == JPEG_MARKER_PREFIX)
            val marker = fileByte(data, offset)
            offset++
            if (marker == JPEG_END_OF_IMAGE) {
                require(frame && scan && offset == data.size)
                return
            }
            require(marker != JPEG_START_OF_IMAGE && marker != 0 && marker !in JPEG_RESTART_MARKERS)
            // The length counts its own two bytes, so adding it moves offset onto the next marker.
            val length = fileWord(data, offset, false)
            require(length >= 2 && length <= data.size - offset)

            if (marker == JPEG_BASELINE_FRAME || marker == JPEG_PROGRESSIVE_FRAME) {
                // Precision must be 8; height is at +3 and width at +5, passed in width, height
                // order.
                require(length >= 8 && fileByte(data, offset + 2) == 8)
                fileDimensions(
                    fileWord(data, offset + 5, false).toLong(),
                    fileWord(data, offset + 3, false).toLong(),
                )
                frame = true
            }
            offset += length
            // Several scans are accepted, but each needs a frame first, and its entropy data is
            // skipped after the header.
            if (marker == JPEG_START_OF_SCAN) {
                require(frame)
                offset = skipEntropyData(data, offset)
                scan = true
            }
        }
        error("JPEG incompleto.")
    }

    // Skips scan data up to the next marker that is neither byte stuffing nor a restart marker.
    private fun skipEntropyData(data: ByteArray, start: Int): Int {
        var offset = start
        while (offset < data.size) {
            if (fileByte(data, offset) != JPEG_MARKER_PREFIX) {
                offset++
            } else {
                val next = fileByte(data, offset + 1)
                // FF 00 is a stuffed byte and FF D0 to FF D7 are restart markers, so both stay
                // inside the scan. Any other FF pair ends it, and its offset is returned.
                if (next == 0 || next in JPEG_RESTART_MARKERS) {
                    offset += 2
                } else return offset
            }
        }
        return offset
    }

    fun gif(data: ByteArray) {
        val signature = fileStarts(data, 0, "GIF87a") || fileStarts(data, 0, "GIF89a")
        require(data.size >= GIF_HEADER_BYTES + 1 && signature)
        fileDimensions(
            fileWord(data, 6, true).toLong(),
            fileWord(data, 8, true).toLong(),
        )
        // Width and height are at 6 and 8, and the packed byte at 10 sizes the global color table.
        var offset = GIF_HEADER_BYTES + colorTableBytes(fileByte(data, 10))
        var images = 0

        while (offset < data.size) {
            val block = fileByte(data, offset)
            offset++
            when (block) {
                GIF_IMAGE_DESCRIPTOR -> {
                    images++
                    require(data.size - offset >= GIF_DESCRIPTOR_BYTES && images <= 1000)
                    fileDimensions(
                        fileWord(data, offset + 4, true).toLong(),
                        fileWord(data, offset + 6, true).toLong(),
                    )
                    val packed = fileByte(data, offset + 8)
                    offset += GIF_DESCRIPTOR_BYTES
                    offset += colorTableBytes(packed)
                    val minimumCodeSize = fileByte(data, offset)
                    require(minimumCodeSize in 2..8)
                    offset += Byte.SIZE_BYTES
                    offset = subBlocks(data, offset)
                }
                GIF_EXTENSION -> {
                    // The extension label is read and discarded before its sub-blocks.
                    fileByte(data, offset)
                    offset += Byte.SIZE_BYTES
                    offset = subBlocks(data, offset)
                }
                GIF_TRAILER -> {
                    require(images > 0 && offset == data.size)
                    return
                }
                else -> error("GIF inválido.")
            }
        }
        error("GIF incompleto.")
    }

    /**
     * Walks length-prefixed sub-blocks up to the zero-length terminator and returns the offset
     * just past it, checking each length against the bytes left.
     */
    private fun subBlocks(data: ByteArray, start: Int): Int {
        var offset = start
        do {
            val length = fileByte(data, offset)
            offset++
            require(length <= data.size - offset)
            offset += length
        } while (length != 0)
        return offset
    }

    /**
     * With flag 0x80 set, the low three bits N give 2^(N+1) RGB entries. Packed 0xF7 yields 3 ×
     * 256 = 768 bytes, and 0x80 yields 6.
     */
    private fun colorTableBytes(packed: Int): Int =
        if (packed and 0x80 == 0) 0 else 3 * (1 shl ((packed and 0x07) + 1))
}
