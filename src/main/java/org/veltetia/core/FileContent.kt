/*
 * Checks a named file against a fixed table of extensions and media types, then against content
 * rules for each format, and builds bounded text previews. validate checks the name, the media
 * type, any declared type and the size budget from maximumFileBytes, in that order, before it
 * reads any bytes. Office formats and other binary formats go to their own validators. Plain text
 * goes through checkedText both during validation and again before each preview.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CoderResult
import java.nio.charset.CodingErrorAction
import java.util.Locale

internal object FileContent {
    const val MAX_PLAINTEXT_BYTES = 16_777_200
    const val MAX_CIPHERTEXT_BYTES = 16_777_216
    const val MAX_PREVIEW_CHARACTERS = 32_768

    /**
     * The byte budget drops by a fixed 17 plus the name's UTF-8 length plus the type's length. For
     * example, "a.txt" (5 bytes) with "text/plain" (10) leaves 16_777_200 - 17 - 5 - 10 =
     * 16_777_168. The type must be 1 to 127 printable ASCII characters, with no spaces.
     */
    fun maximumFileBytes(name: String, mime: String): Int {
        val nameLength = checkedName(name)
        require(mime.length in 1..127 && mime.all { it in '!'..'~' })
        return MAX_PLAINTEXT_BYTES - 17 - nameLength - mime.length
    }

    /** Accepts only bytes that match the extension-derived media type. */
    fun validate(name: String, bytes: ByteArray, declaredMime: String? = null): FileMetadata {
        checkedName(name)
        // Only the text after the last dot counts, and it is lowercased, so "Foto.JPG" maps to
        // image/jpeg. A name without a dot gives an empty extension, which matches no entry, so
        // checkNotNull throws.
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = checkNotNull(mediaTypes[extension]) { "Formato de archivo no admitido." }
        require(declaredMime == null || declaredMime == mime) { "El tipo no coincide con el archivo." }
        require(bytes.size <= maximumFileBytes(name, mime)) { "El archivo excede el límite documental." }

        when (extension) {
            "txt" -> checkedText(bytes)
            "docx", "xlsx", "pptx" -> OfficeContent.validate(extension, mime, bytes)
            "odt", "ods", "odp" -> OfficeContent.validate(extension, mime, bytes)
            else -> BinaryFileContent.validate(extension, bytes)
        }
        return FileMetadata(name, mime, bytes.size)
    }

    /**
     * Produces a preview limited to [MAX_PREVIEW_CHARACTERS] characters, marked
     * when truncated, so the full plaintext is never converted to a String.
     */
    fun textPreview(mime: String, bytes: ByteArray): String? {
        if (mime != "text/plain") return null
        checkedText(bytes)
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
        // A buffer of exactly MAX_PREVIEW_CHARACTERS caps decoding: once it fills, decode returns
        // overflow instead of converting the rest.
        val output = CharBuffer.allocate(MAX_PREVIEW_CHARACTERS)
        return try {
            val input = ByteBuffer.wrap(bytes)
            val result = decoder.decode(input, output, true)
            result.throwIfError()
            output.flip()
            val preview = output.toString()
            // A text of 40 000 characters yields its first 32 768 characters followed by the
            // marker.
            if (result.isOverflow || input.hasRemaining()) "$preview\n[Vista limitada]" else preview
        } finally {
            // Wipes the decoded characters.
            output.array().fill('\u0000')
        }
    }

    /**
     * Returns the name's UTF-8 length in bytes, which maximumFileBytes subtracts from the budget;
     * "año.txt" gives 8 because "ñ" takes two bytes. An unpaired surrogate makes the encoder throw
     * a CharacterCodingException.
     */
    internal fun checkedName(name: String): Int {
        require(name.isNotEmpty() && name != "." && name != "..") { "Nombre de archivo inválido." }
        require(name.all { it != '/' && it != '\\' && !it.isISOControl() }) { "El nombre debe ser una etiqueta, no una ruta." }
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(name))
        require(encoded.remaining() in 1..255) { "El nombre excede 255 bytes UTF-8." }
        return encoded.remaining()
    }

    /**
     * Decodes in chunks of 4096 characters, so a large file is scanned without building one
     * String, and each chunk is checked for control characters other than tab, CR and LF. An
     * overflow result means the buffer filled and the loop goes on, while underflow means all
     * input was used.
     */
    internal fun checkedText(bytes: ByteArray) {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val input = ByteBuffer.wrap(bytes)
        val output = CharBuffer.allocate(4096)
        do {
            try {
                val result = decoder.decode(input, output, true)
                result.throwIfError()
                output.flip()
                while (output.hasRemaining()) {
                    val ch = output.get()
                    require(!ch.isISOControl() || ch in "\t\r\n") { "El texto contiene controles no admitidos." }
                }
                output.clear()
                if (result.isUnderflow) return
            } finally {
                // Zeroing runs on every pass, even when a check throws.
                output.array().fill('\u0000')
            }
        } while (true)
    }

    private fun CoderResult.throwIfError() {
        if (isError) throwException()
    }

    private val mediaTypes = mapOf(
        "txt" to "text/plain",
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "wav" to "audio/wav",
        "mp3" to "audio/mpeg",
        "flac" to "audio/flac",
        "ogg" to "audio/ogg",
        "m4a" to "audio/mp4",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
    )
}
