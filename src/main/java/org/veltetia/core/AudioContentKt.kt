/*
 * Declares the byte offsets, sizes, masks and lookup tables that AudioContent uses to walk FLAC,
 * Ogg and MP3 framing; the JvmName annotation sets the name of the generated JVM class.
 */
@file:JvmName("AudioContentKt")

package org.veltetia.core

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
