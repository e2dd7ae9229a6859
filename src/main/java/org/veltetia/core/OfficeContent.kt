/*
 * Checks an uploaded Office Open XML or OpenDocument package before it is accepted, and throws on
 * the first rule it breaks. validate streams each zip entry in order and compares it with the
 * directory listing from OfficeArchive.inspect. While reading it enforces size, count and
 * compression limits and rejects macro or embedded-object parts. XML and .rels parts go to an
 * XmlInspection SAX handler, which rejects active elements, fields and external links and collects
 * internal references and content types for the final completeness checks. Entry bytes are
 * buffered in WipingOutput and zeroed once each entry is done.
 */
package org.veltetia.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

internal object OfficeContent {
    const val MAX_ENTRIES = 2048
    const val MAX_ENTRY_BYTES = 8 * 1024 * 1024
    const val MAX_EXPANDED_BYTES = 32 * 1024 * 1024
    private const val MAX_COMPRESSION_RATIO = 100
    private const val MIN_EXPANSION_ALLOWANCE = 4096L
    private const val READ_BUFFER_BYTES = 8192
    private const val MAX_NAME_CHARS = 255
    private const val MAX_XML_DEPTH = 64
    private const val MAX_XML_ELEMENTS = 100_000
    private const val MAX_XML_ATTRIBUTES = 128
    private const val MAX_FIELD_CODE_CHARS = 8 * 1024
    private const val MAX_OPEN_FIELDS = 16
    /**
     * Maps a declared extension to the main part its package must contain; validate treats any
     * extension missing from this map as OpenDocument.
     */
    private val required = mapOf(
        "" to "word/document.xml",
        "" to "xl/workbook.xml",
        "" to "ppt/presentation.xml",
    )
    /**
     * The main-part content type expected for each extension; it must appear among the package's
     * ContentType attribute values.
     */
    private val contentTypes = mapOf(
        "" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
        "" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
        "" to "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml",
    )
    /**
     * Substrings matched anywhere in a lowercased entry name to spot macro, script or
     * embedded-object parts.
     */
    private val activeEntryMarkers = listOf(
        "vbaproject", "", "activex", "embeddings/", "scripts/", "basic/", "macros/",
    )
    /**
     * Lowercased element names with hyphens removed, so that a name like event-listener still
     * matches.
     */
    private val activeElements = listOf(
        "script", "scripts", "object", "objectole", "oleobject", "ddelink", "ddelinks",
        "eventlistener", "eventlisteners", "plugin", "applet", "floatingframe", "altchunk",
        "webextension",
    )
    private val encodingDeclaration = Regex("""<\?xml[^?]*encoding\s*=\s*['"]([^'"]+)['"]""", RegexOption.IGNORE_CASE)
    /**
     * Word boundaries stop the match from firing inside longer words, while whole instructions
     * such as DDEAUTO still match.
     */
    private val activeFieldCode = Regex("""\b(DDE|DDEAUTO|INCLUDETEXT|INCLUDEPICTURE)\b""", RegexOption.IGNORE_CASE)
    /**
     * checkAttributes uses this to choose whether an href is resolved as a package path or judged
     * as an external link.
     */
    private val uriScheme = Regex("")

    // Streams every entry, cross-checking it against the archive directory and wiping buffers afterwards.
    fun validate(extension: String, mime: String, data: ByteArray) {
        // Entries are matched to this listing by position, so any reordering or extra local header
        // fails.
        val expected = OfficeArchive.inspect(data)
        val names = LinkedHashSet<String>()
        val references = LinkedHashSet<String>()
        var mimetypeValue: String? = null
        var hasContentTypes = false
        var expanded = 0L
        var entryIndex = 0
        ZipInputStream(ByteArrayInputStream(data)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // The second bound stops the stream from yielding more entries than the directory
                // lists.
                require(names.size < MAX_ENTRIES && entryIndex < expected.size)
                val metadata = expected[entryIndex++]
                require(entry.name == metadata.name)
                checkEntryName(entry.name)
                // Lowercasing makes Word/Document.xml and word/document.xml collide as duplicates,
                // and every later name check is case-insensitive.
                val name = entry.name.lowercase()
                require(names.add(name)) { "Paquete con entradas duplicadas." }
                require(!activeEntry(name)) { "El paquete contiene macros u objetos activos." }
                val output = WipingOutput()
                val buffer = ByteArray(READ_BUFFER_BYTES)
                try {
                    while (true) {
                        val count = zip.read(buffer)
                        if (count < 0) break
                        // Counts across all entries, so the 32 MiB cap applies to the whole
                        // package and not to each part.
                        expanded += count
                        // Checked before writing, so an entry holding 8 MiB minus 100 bytes fails
                        // on its next 8192-byte chunk instead of growing past the limit.
                        require(expanded <= MAX_EXPANDED_BYTES && output.size() + count <= MAX_ENTRY_BYTES) {
                            "El paquete excede los límites de expansión."
                        }
                        output.write(buffer, 0, count)
                    }
                    // Runs after the data is read because entries with a data descriptor only
                    // report size, compressed size and CRC once their end is reached.
                    checkEntryHeader(entry, metadata)
                    // Example: 1000 compressed bytes may expand to at most 100,000 bytes, while a
                    // 10-byte entry still gets the 4096-byte floor.
                    require(
                        output.size() <=
                            maxOf(MIN_EXPANSION_ALLOWANCE, metadata.compressed * MAX_COMPRESSION_RATIO),
                    ) { "Relación de compresión excesiva." }
                    // toByteArray returns a separate copy, which the inner finally zeroes.
                    val entryBytes = output.toByteArray()
                    try {
                        if (name == "mimetype") mimetypeValue = String(entryBytes, Charsets.US_ASCII)
                        if (name.endsWith(".xml") || name.endsWith(".rels")) {
                            // Passes the original-case name so relative references resolve against
                            // the real folder.
                            val inspection = inspectXml(entryBytes, entry.name)
                            references += inspection.references
                            if (name == "[content_types].xml") {
                                // When the extension has no entry in contentTypes, the lookup
                                // gives null and this stays false.
                                hasContentTypes = contentTypes[extension] in inspection.types
                            }
                        }
                    } finally {
                        entryBytes.fill(0)
                    }
                    zip.closeEntry()
                } finally {
                    // Runs on failure as well, so no partial entry content stays in memory.
                    buffer.fill(0)
                    output.wipe()
                }
            }
        }
        // Confirms every directory entry was actually streamed, not just a prefix.
        require(names.size == expected.size)
        // References are recorded lowercase, matching how names were stored.
        require(names.containsAll(references)) {
            "El paquete contiene referencias internas inexistentes."
        }
        if (extension in required) {
            require(
                names.containsAll(listOf("[content_types].xml", "_rels/.rels", required.getValue(extension))) &&
                    hasContentTypes,
            ) { "No es un paquete Office del tipo declarado." }
        } else {
            require(
                mimetypeValue == mime &&
                    names.containsAll(listOf("mimetype", "content.xml", "meta-inf/manifest.xml")),
            ) { "No es un paquete OpenDocument del tipo declarado." }
        }
    }

    private fun checkEntryName(name: String) {
        require(
            name.isNotEmpty() &&
                name.length <= MAX_NAME_CHARS &&
                !name.startsWith('/') &&
                '\\' !in name &&
                ':' !in name &&
                name.none { it.isISOControl() },
        )
        // Splitting on '/' catches traversal segments anywhere, such as a/../../b.
        name.split('/').forEach { segment -> require(segment != ".." && segment != ".") }
    }

    private fun checkEntryHeader(entry: ZipEntry, expected: OfficeArchive.Entry) {
        // Ties each streamed entry to its directory record by size, compressed size and CRC.
        require(
            entry.size == expected.size &&
                entry.compressedSize == expected.compressed &&
                entry.crc == expected.crc,
        )
    }

    private fun activeEntry(name: String): Boolean =
        activeEntryMarkers.any { it in name } ||
            name.startsWith("object") ||
            name.endsWith("") ||
            name.endsWith("")

    private fun inspectXml(bytes: ByteArray, path: String): XmlInspection {
        FileContent.checkedText(bytes)
        val text = String(bytes, Charsets.UTF_8)
        // A plain text scan before parsing, so the parser never meets a DTD or entity declaration.
        require(!text.contains("<!DOCTYPE", ignoreCase = true) && !text.contains("<!ENTITY", ignoreCase = true)) {
            "No se admiten declaraciones DTD ni entidades."
        }
        encodingDeclaration.find(text)?.let {
            // Applies only when a declaration is present; otherwise the text is decoded as UTF-8.
            require(it.groupValues[1].lowercase() in listOf("utf-8", "us-ascii"))
        }
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        factory.isValidating = false
        val reader = factory.newSAXParser().xmlReader
        val inspection = XmlInspection(path)
        reader.contentHandler = inspection
        reader.errorHandler = inspection
        // Any external entity lookup aborts the parse.
        reader.entityResolver = EntityResolver { _, _ -> throw SAXException("External entity rejected") }
        // Forces UTF-8 decoding, in line with the encoding check above.
        reader.parse(InputSource(ByteArrayInputStream(bytes)).apply { encoding = "UTF-8" })
        return inspection
    }

    private class XmlInspection(private val path: String) : DefaultHandler() {
        /**
         * Holds the instruction text of one complex field; collecting turns false at its separate
         * or end delimiter.
         */
        private data class ComplexField(val code: StringBuilder = StringBuilder(), var collecting: Boolean = true)

        val references = linkedSetOf<String>()
        val types = linkedSetOf<String>()
        private var depth = 0
        private var elements = 0
        private val fields = ArrayList<ComplexField>()
        private val field = StringBuilder()
        /**
         * Depth of the open instrText element, or null when none is open.
         */
        private var fieldDepth: Int? = null

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            depth++
            elements++
            require(depth <= MAX_XML_DEPTH && elements <= MAX_XML_ELEMENTS && attributes.length <= MAX_XML_ATTRIBUTES)
            // With namespace awareness localName carries the unprefixed name; qName is only a
            // fallback.
            val name = (localName ?: qName).orEmpty().lowercase()
            require(name.replace("-", "") !in activeElements) { "El paquete contiene contenido activo." }
            if (name == "fldchar") checkFieldDelimiter(attributes)
            if (name == "instrtext") {
                // A nested instrText is rejected, since the text buffer holds only one field at a
                // time.
                require(fieldDepth == null)
                fieldDepth = depth
            }
            if (name == "relationship") checkRelationship(attributes)
            checkAttributes(name, attributes)
        }

        private fun checkFieldDelimiter(attributes: Attributes) {
            // Exactly one fldCharType attribute is required; none or a duplicate raises an error.
            val index = (0 until attributes.length).singleOrNull { attributes.getLocalName(it).equals("fldCharType", true) }
                ?: error("Campo complejo sin delimitador.")
            val type = attributes.getValue(index)
            // Example: begin pushes a field, instrText text is appended to it, separate checks the
            // collected code, and end checks it again and pops it. Nesting is capped at 16.
            when (type) {
                "begin" -> {
                    require(fields.size < MAX_OPEN_FIELDS)
                    fields += ComplexField()
                }
                "separate", "end" -> {
                    val complex = fields.lastOrNull() ?: error("Campo complejo sin inicio.")
                    checkedField(complex.code.toString())
                    complex.collecting = false
                    if (type == "end") fields.removeAt(fields.lastIndex)
                }
                else -> error("Delimitador de campo inválido.")
            }
        }

        private fun checkRelationship(attributes: Attributes) {
            if (attributes.getValue("TargetMode").equals("External", ignoreCase = true)) {
                // An external target is allowed only as a hyperlink relationship whose link is
                // http(s) with a host or a non-empty mailto.
                require(attributes.getValue("Type")?.endsWith("/hyperlink") == true && safeLink(attributes.getValue("Target"))) {
                    "Relación externa activa no admitida."
                }
            } else {
                // An internal target must resolve inside the package, and its resolved name is
                // recorded for validate.
                attributes.getValue("Target")?.let { require(internalReference(it, relationship = true)) }
            }
        }

        private fun checkAttributes(element: String, attributes: Attributes) {
            for (i in 0 until attributes.length) {
                val name = attributes.getLocalName(i).lowercase()
                val value = attributes.getValue(i)
                require(name !in listOf("macro-name", "event-name"))
                // Checks the instruction of a simple field given as an attribute.
                if (name == "instr") checkedField(value)
                if (name == "contenttype") {
                    require(!value.contains("macroEnabled", true) && !value.contains("", true))
                    // Collected so validate can confirm the declared main content type.
                    types += value
                }
                if (name == "href" && !value.startsWith("//") && !uriScheme.containsMatchIn(value)) {
                    require(internalReference(value)) { "El paquete contiene referencias externas activas." }
                } else if (name == "href") {
                    require(element == "" && safeLink(value)) { "El paquete contiene referencias externas activas." }
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (fieldDepth != null) {
                // Caps the text of a single instrText element.
                require(field.length + length <= MAX_FIELD_CODE_CHARS)
                field.appendRange(ch, start, start + length)
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Only the element that opened the instruction ends it; nested end tags leave
            // collection running.
            if (fieldDepth == depth) {
                val complex = fields.lastOrNull()
                // With no complex field open, the text is a standalone instruction and is checked
                // at once.
                if (complex == null) checkedField(field.toString())
                else {
                    // Text arriving after the field's separate delimiter is rejected.
                    require(complex.collecting && complex.code.length + field.length <= MAX_FIELD_CODE_CHARS)
                    complex.code.append(field)
                }
                field.clear()
                fieldDepth = null
            }
            depth--
        }

        override fun endDocument() {
            // A field or instruction still open at the end means the markup is truncated or
            // unbalanced.
            require(fields.isEmpty() && fieldDepth == null) { "Campo complejo incompleto." }
        }

        private fun checkedField(value: String) {
            require(!activeFieldCode.containsMatchIn(value)) { "Campo activo no admitido." }
        }

        private fun safeLink(value: String?): Boolean {
            // A malformed value makes the URI constructor throw, which also rejects the package.
            val uri = URI(value ?: return false)
            return when (uri.scheme?.lowercase()) {
                "http", "https" -> !uri.host.isNullOrEmpty()
                "mailto" -> !uri.schemeSpecificPart.isNullOrEmpty()
                else -> false
            }
        }

        // Resolves a relative reference against the part's folder and records the resulting entry name.
        private fun internalReference(value: String, relationship: Boolean = false): Boolean {
            // A fragment-only value such as #top has an empty path and is accepted without
            // recording anything.
            val uri = URI(value)
            val part = uri.path ?: return false
            if (uri.isAbsolute || uri.authority != null || '\\' in part) return false
            if (part.isEmpty()) return true
            // A leading slash is accepted only in relationship targets, where it means the package
            // root.
            if (!relationship && part.startsWith('/')) return false
            // Example: word/_rels/document.xml.rels with target media/a.png gives base word and
            // records word/media/a.png; _rels/.rels gives an empty base, so its targets resolve
            // from the root.
            val base = path.substringBeforeLast('/', "")
                .let { if (relationship) it.removeSuffix("/_rels").removeSuffix("_rels") else it }
            val segments: MutableList<String> =
                if (part.startsWith('/')) ArrayList() else base.split('/').filter(String::isNotEmpty).toMutableList()
            part.split('/').forEach { current ->
                when (current) {
                    "", "." -> Unit
                    ".." -> {
                        // Climbing above the package root makes the reference invalid.
                        if (segments.isEmpty()) return false
                        segments.removeAt(segments.lastIndex)
                    }
                    else -> segments += current
                }
            }
            references += segments.joinToString("/").lowercase()
            return true
        }

        /**
         * Recoverable errors also abort, so malformed XML never passes quietly.
         */
        override fun fatalError(exception: SAXParseException) = throw exception
        override fun error(exception: SAXParseException) = throw exception
    }

    // Zeroes the old buffer whenever it grows, so no copy of the content is left behind.
    private class WipingOutput : ByteArrayOutputStream() {
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            if (count + length > buf.size) {
                val old = buf
                // Grows to at least double. Example: capacity 32 holding 30 bytes, plus 8192 more,
                // gives max(8222, 64), which is 8222.
                buf = Arrays.copyOf(old, maxOf(count + length, old.size * 2))
                old.fill(0)
            }
            super.write(bytes, offset, length)
        }

        fun wipe() {
            // Zeroes the full capacity before reset sets the count back to zero.
            buf.fill(0)
            reset()
        }
    }

}
