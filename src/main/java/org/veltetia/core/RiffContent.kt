/*
 * Validates a RIFF byte array of form type kind, WAVE or WEBP, failing through require on any
 * breach. It walks chunks from offset 12, bounds-checking each header and payload and checking
 * fields of the WAVE fmt chunk and the WEBP image chunks. It accepts only if the walk ends exactly
 * at the array end with both a metadata chunk and a media chunk seen.
 */
package org.veltetia.core

object RiffContent {
    fun validate(data: ByteArray, kind: String) {
        require(data.size >= 20 && fileStarts(data, 0, "RIFF") && fileStarts(data, 8, kind))
        // The RIFF size field excludes the first 8 bytes, so a 44-byte file must store 36.
        require(fileUint(data, 4, true) + 8 == data.size.toLong())
        var offset = 12
        var metadata = false
        var media = false
        while (offset < data.size) {
            require(data.size - offset >= 8)
            val id = String(data, offset, 4, Charsets.US_ASCII)
            val chunkSize = fileUint(data, offset + 4, true)
            // The size is compared as a Long before toInt, so a huge size field cannot overflow.
            require(chunkSize <= data.size - offset - 8)
            val size = chunkSize.toInt()
            val payload = offset + 8
            if (kind == "WAVE" && id == "fmt ") {
                require(size >= 16)
                require(fileWord(data, payload, true) in listOf(1, 3))
                require(fileWord(data, payload + 2, true) in 1..8)
                require(fileUint(data, payload + 4, true) in 8000L..192_000L)
                require(fileWord(data, payload + 14, true) in listOf(8, 16, 24, 32))
                metadata = true
            }
            if (kind == "WAVE" && id == "data") {
                require(size > 0)
                media = true
            }
            if (kind == "WEBP" && id in listOf("VP8 ", "VP8L", "VP8X")) {
                require(size >= if (id == "VP8L") 5 else 10)
                if (id == "VP8X") {
                    fileDimensions(fileTri(data, payload + 4) + 1L, fileTri(data, payload + 7) + 1L)
                } else if (id == "VP8L") {
                    require(fileByte(data, payload) == 0x2f)
                    val bits = fileUint(data, payload + 1, true)
                    // VP8L packs width minus one and height minus one in 14 bits each, so low bits
                    // 99 and next bits 49 give 100 by 50.
                    fileDimensions((bits and 0x3fff) + 1L, ((bits shr 14) and 0x3fff) + 1L)
                } else {
                    // VP8 key frame start code
                    require(fileByte(data, payload + 3) == 0x9d && fileByte(data, payload + 4) == 0x01 && fileByte(data, payload + 5) == 0x2a)
                    fileDimensions((fileWord(data, payload + 6, true) and 0x3fff).toLong(), (fileWord(data, payload + 8, true) and 0x3fff).toLong())
                }
                metadata = true
                media = media || id != "VP8X"
            }
            if (kind == "WEBP" && id == "ANMF") {
                require(size >= 16)
                media = true
            }
            // chunks are padded to an even length
            offset += 8 + size + (size and 1)
        }
        // An odd-sized final chunk without its pad byte pushes offset past the end and fails here.
        require(offset == data.size && metadata && media)
    }
}
