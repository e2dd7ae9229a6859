/*
 * Checks that a byte array is structurally a FLAC, Ogg or MP3 file without decoding any audio. The
 * first violation throws IllegalArgumentException from require. Each method walks the container's
 * own framing (FLAC metadata blocks, Ogg pages, MP3 frames) using fileByte and fileStarts with the
 * offsets and limits declared at the end of this file.
 */
package org.veltetia.core

object AudioContent {
    fun flac(data: ByteArray) {
        require(data.size >= FLAC_MIN_BYTES)
        require(fileStarts(data, 0, "fLaC"))
        var offset = FLAC_MAGIC_BYTES
        var first = true
        while (true) {
            val typeAndLast = fileByte(data, offset)
            // The block length is 24-bit big-endian, so bytes 00 00 22 give 34.
            val length = (fileByte(data, offset + 1) shl 16) or (fileByte(data, offset + 2) shl 8) or fileByte(data, offset + 3)
            require(length <= data.size - offset - FLAC_BLOCK_HEADER_BYTES)
            if (first) {
                // The first metadata block must have type 0 and exactly FLAC_STREAMINFO_BYTES of
                // data.
                require(typeAndLast and FLAC_BLOCK_TYPE_MASK == 0 && length == FLAC_STREAMINFO_BYTES)
                first = false
            }
            offset += FLAC_BLOCK_HEADER_BYTES + length
            if (typeAndLast and FLAC_LAST_BLOCK_FLAG != 0) break
        }
        // After the last metadata block, a frame must start: 0xff, then a byte that masks to 0xf8,
        // so 0xf8 or 0xf9.
        require(fileByte(data, offset) == 0xff)
        require(fileByte(data, offset + 1) and FLAC_FRAME_SYNC_MASK == FLAC_FRAME_SYNC)
    }

    fun ogg(data: ByteArray) {
        var offset = 0
        var first = true
        while (offset < data.size) {
            require(data.size - offset >= OGG_PAGE_HEADER_BYTES)
            require(fileStarts(data, offset, "OggS"))
            require(fileByte(data, offset + OGG_VERSION_OFFSET) == 0)
            val segmentCount = fileByte(data, offset + OGG_SEGMENT_COUNT_OFFSET)
            var payload = 0
            // The payload size is the sum of the lacing bytes, each from 0 to 255.
            for (index in 0 until segmentCount) payload += fileByte(data, offset + OGG_PAGE_HEADER_BYTES + index)
            val payloadOffset = offset + OGG_PAGE_HEADER_BYTES + segmentCount
            require(payload <= data.size - payloadOffset)
            // Only the first page's payload must be an Opus or Vorbis identification header.
            if (first) {
                require(isOggIdentification(data, payloadOffset, payload))
                first = false
            }
            offset = payloadOffset + payload
        }
        // Empty input fails here because no page was read.
        require(!first)
    }

    fun mp3(data: ByteArray) {
        var offset = if (fileStarts(data, 0, "ID3")) skipId3v2(data) else 0
        var frames = 0
        while (offset < data.size) {
            // A 128-byte trailer starting with TAG is accepted only when it ends exactly at the
            // end of the data.
            if (data.size - offset == ID3V1_TRAILER_BYTES && fileStarts(data, offset, "TAG")) {
                offset += ID3V1_TRAILER_BYTES
                break
            }
            require(data.size - offset >= MP3_FRAME_HEADER_BYTES)
            require(fileByte(data, offset) == 0xff)
            require(fileByte(data, offset + 1) and MP3_FRAME_SYNC_MASK == MP3_FRAME_SYNC)
            val third = fileByte(data, offset + 2)
            val bitrateIndex = third shr 4
            val sampleIndex = (third shr 2) and 3
            val padding = (third shr 1) and 1
            // Bitrate indexes 0 and 15 and sample index 3 are rejected, so both table lookups stay
            // in range.
            require(bitrateIndex in 1..14 && sampleIndex in 0..2)
            // Integer division truncates; with index 9 (128) and 44100: 144000*128/44100 = 417,
            // plus padding.
            val frameLength = MP3_FRAME_LENGTH_FACTOR * MP3_BITRATES[bitrateIndex] / MP3_SAMPLE_RATES[sampleIndex] + padding
            require(frameLength <= data.size - offset)
            offset += frameLength
            frames++
        }
        // The frames must end exactly at the last byte.
        require(frames > 0 && offset == data.size)
    }

    /**
     * Opus needs at least 8 bytes starting with OpusHead; Vorbis needs a type byte of 1 followed
     * by vorbis.
     */
    private fun isOggIdentification(data: ByteArray, payload: Int, length: Int): Boolean =
        (length >= OPUS_HEAD_BYTES && fileStarts(data, payload, "OpusHead")) ||
            (length >= VORBIS_IDENTIFICATION_BYTES &&
                fileByte(data, payload) == VORBIS_IDENTIFICATION_TYPE &&
                fileStarts(data, payload + 1, "vorbis"))

    /**
     * Returns the offset just past the ID3v2 tag, where the first MP3 frame must begin.
     */
    private fun skipId3v2(data: ByteArray): Int {
        require(data.size >= ID3V2_HEADER_BYTES)
        val version = fileByte(data, ID3V2_VERSION_OFFSET)
        require(version in 2..4)
        // The tag size is stored as a 28-bit synchsafe integer.
        var size = 0
        for (index in ID3V2_SIZE_FIRST_OFFSET..ID3V2_SIZE_LAST_OFFSET) {
            val value = fileByte(data, index)
            // A byte of 128 or more breaks the synchsafe format and is rejected.
            require(value < 128)
            // Bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so the frames start at 10 + 257 = 267.
            size = (size shl 7) or value
        }
        val end = ID3V2_HEADER_BYTES + size
        require(end <= data.size)
        return end
    }
}

/*
 * Declares the byte offsets, sizes, masks and lookup tables that AudioContent uses to walk FLAC,
 * Ogg and MP3 framing.
 */
/**
 * 42 is the magic, one block header and a STREAMINFO block (4 + 4 + 34), so at least one more byte
 * is required.
 */
internal const val FLAC_MIN_BYTES: Int = 42 + 1

internal const val FLAC_MAGIC_BYTES: Int = 4

internal const val FLAC_BLOCK_HEADER_BYTES: Int = 4

internal const val FLAC_STREAMINFO_BYTES: Int = 34

internal const val FLAC_LAST_BLOCK_FLAG: Int = 0x80

internal const val FLAC_BLOCK_TYPE_MASK: Int = 0x7f

internal const val FLAC_FRAME_SYNC: Int = 0xf8

internal const val FLAC_FRAME_SYNC_MASK: Int = 0xfe

internal const val OGG_PAGE_HEADER_BYTES: Int = 27

internal const val OGG_VERSION_OFFSET: Int = 4

internal const val OGG_SEGMENT_COUNT_OFFSET: Int = 26

internal const val OPUS_HEAD_BYTES: Int = 8

internal const val VORBIS_IDENTIFICATION_BYTES: Int = 7

internal const val VORBIS_IDENTIFICATION_TYPE: Int = 1

internal const val ID3V2_HEADER_BYTES: Int = 10

internal const val ID3V2_VERSION_OFFSET: Int = 3

internal const val ID3V2_SIZE_FIRST_OFFSET: Int = 6

internal const val ID3V2_SIZE_LAST_OFFSET: Int = 9

internal const val ID3V1_TRAILER_BYTES: Int = 128

/**
 * Indexed by the top four bits of the frame header's third byte; entry 0 is never read.
 */
internal val MP3_BITRATES: IntArray = intArrayOf(
    0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320,
)

/**
 * Indexed by bits 2 and 3 of the same byte; index 3 is rejected before lookup.
 */
internal val MP3_SAMPLE_RATES: IntArray = intArrayOf(44_100, 48_000, 32_000)

internal const val MP3_FRAME_HEADER_BYTES: Int = 4

/**
 * With the mask, the second header byte must be 0xfa or 0xfb.
 */
internal const val MP3_FRAME_SYNC: Int = 0xfa

internal const val MP3_FRAME_SYNC_MASK: Int = 0xfe

internal const val MP3_FRAME_LENGTH_FACTOR: Int = 144_000
