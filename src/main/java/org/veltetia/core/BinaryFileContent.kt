/*
 * Picks a check by exact extension and delegates most formats to helper objects. A check that
 * fails throws: require raises IllegalArgumentException, and an unknown extension raises
 * IllegalStateException via error. Returning normally means the bytes passed.
 */
package org.veltetia.core


/**
 * Checks that file bytes match the format named by their extension.
 */
internal object BinaryFileContent {
    fun validate(extension: String, data: ByteArray) {
        require(data.isNotEmpty()) { "El formato no admite archivos vacíos." }
        when (extension) {
            "pdf" -> {
                require(data.size >= 12 && fileStarts(data, 0, "%PDF-"))
                // The three bytes after "%PDF-" are the version, e.g. "%PDF-1.7" gives "1.7"; the
                // size check guarantees they exist.
                val version = String(data, 5, 3, Charsets.US_ASCII)
                require(version in listOf("1.0", "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7", "2.0"))
                // Only the last 1024 bytes (or the whole file if smaller) are checked, after
                // trailing blanks, line breaks and form feeds are trimmed.
                val tail = String(
                    data,
                    maxOf(0, data.size - 1024),
                    minOf(data.size, 1024),
                    Charsets.ISO_8859_1,
                ).trimEnd(' ', '\t', '\r', '\n', '\u000C')
                require(tail.endsWith("%%EOF"))
            }
            "jpg", "jpeg" -> ImageContent.jpeg(data)
            "png" -> ImageContent.png(data)
            "gif" -> ImageContent.gif(data)
            "webp" -> RiffContent.validate(data, "WEBP")
            "mp3" -> AudioContent.mp3(data)
            "flac" -> AudioContent.flac(data)
            "ogg" -> AudioContent.ogg(data)
            "wav" -> RiffContent.validate(data, "WAVE")
            "m4a" -> Mp4Audio.validate(data)
            else -> error("Formato no admitido.")
        }
    }
}
