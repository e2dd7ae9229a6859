/*
 * Walks the DER encoding of an X.509 certificate far enough to copy out its SubjectPublicKeyInfo.
 * read decodes one tag-length header at an offset. subjectPublicKeyInfo chains those reads,
 * stepping into a SEQUENCE through start and over a whole element through end.
 */
package org.veltetia.core

object Der {
    const val SEQUENCE = 0x30
    private const val INTEGER = 0x02
    private const val EXPLICIT_VERSION = 0xa0

    fun subjectPublicKeyInfo(certificate: ByteArray): ByteArray {
        var cursor = read(certificate, 0)
        // The outer SEQUENCE must cover the entire array, so trailing bytes are rejected.
        require(cursor.tag == SEQUENCE && cursor.end == certificate.size)
        cursor = read(certificate, cursor.start)
        require(cursor.tag == SEQUENCE)
        val tbsEnd = cursor.end
        cursor = read(certificate, cursor.start)
        // The explicit version field is optional; without it, the serial number comes first.
        if (cursor.tag == EXPLICIT_VERSION) cursor = read(certificate, cursor.end)
        require(cursor.tag == INTEGER)
        // Skips signature algorithm, issuer, validity and subject.
        repeat(4) {
            cursor = read(certificate, cursor.end)
            require(cursor.tag == SEQUENCE)
        }
        cursor = read(certificate, cursor.end)
        require(cursor.tag == SEQUENCE && cursor.end <= tbsEnd)
        // headerStart includes the tag and length bytes, so the copy is a complete DER element.
        return certificate.copyOfRange(cursor.headerStart, cursor.end)
    }

    /**
     * Only single-byte tags are read. For 30 82 01 0a, the long form gives count 2 and length
     * 0x010a = 266, so start is offset+4 and end is offset+270.
     */
    fun read(bytes: ByteArray, offset: Int): Element {
        var cursor = offset
        require(cursor + 2 <= bytes.size)
        val headerStart = cursor
        val tag = bytes[cursor++].toInt() and 0xff
        var length = bytes[cursor++].toInt() and 0xff
        if (length >= 128) {
            val count = length and 0x7f
            require(count in 1..3 && cursor + count <= bytes.size)
            length = 0
            repeat(count) { length = (length shl 8) or (bytes[cursor++].toInt() and 0xff) }
        }
        require(length >= 0 && cursor + length <= bytes.size)
        return Element(tag, headerStart, cursor, cursor + length)
    }

    /**
     * start is where the content begins after the header, and end is one past the last content
     * byte.
     */
    class Element(
        val tag: Int,
        val headerStart: Int,
        val start: Int,
        val end: Int,
    )
}
