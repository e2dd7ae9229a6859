/*
 * Checks that a byte array is a structurally sound M4A audio file, throwing on the first violation
 * and returning nothing on success. atoms splits a byte range into consecutive size-prefixed
 * atoms, and children reapplies it inside a container, past its 8-byte header. validate uses them
 * to walk ftyp, moov, trak, mdia, minf, stbl and stsd down to each sample entry. Every level must
 * tile its range exactly, so trailing or overlapping bytes fail.
 */
package org.veltetia.core


internal object Mp4Audio {
    private data class Atom(val type: String, val start: Int, val end: Int)

    fun validate(data: ByteArray) {
        val top = atoms(data, 0, data.size)
        val ftyp = top.firstOrNull() ?: error("M4A vacío.")
        /**
         * ftyp must come first and hold at least the header, the major brand and the minor
         * version.
         */
        require(ftyp.type == "ftyp" && ftyp.end - ftyp.start >= 16)
        // Major brand follows the 8-byte atom header.
        val brand = String(data, ftyp.start + 8, 4, Charsets.US_ASCII)
        require(brand in listOf("M4A ", "isom", "mp42", "mp41"))
        require(top.count { it.type == "moov" } == 1)
        /**
         * mdat must carry at least one byte beyond its header.
         */
        require(top.any { it.type == "mdat" && it.end > it.start + 8 })
        val moov = top.single { it.type == "moov" }
        val tracks = children(data, moov).filter { it.type == "trak" }
        require(tracks.size in 1..8)
        for (track in tracks) {
            val media = children(data, track).single { it.type == "mdia" }
            val mediaChildren = children(data, media)
            val handler = mediaChildren.single { it.type == "hdlr" }
            // Handler type sits after header, version/flags and pre_defined.
            require(handler.end - handler.start >= 24 &&
                fileStarts(data, handler.start + 16, "soun")) { "M4A sólo admite pistas de audio." }
            val information = mediaChildren.single { it.type == "minf" }
            val table = children(data, information).single { it.type == "stbl" }
            val description = children(data, table).single { it.type == "stsd" }
            require(description.end - description.start >= 16)
            // Sample entries follow header, version/flags and the entry count.
            val entries = atoms(data, description.start + 16, description.end)
            // The entry count stored at offset 12 must match the number of entries actually
            // parsed.
            require(entries.size in 1..8 &&
                fileUint(data, description.start + 12, false) == entries.size.toLong())
            for (entry in entries) {
                require(entry.type in listOf("mp4a", "alac") && entry.end - entry.start >= 36) {
                    "Códec de audio M4A no admitido."
                }
                // Channel count and sample size sit at offsets 24 and 26 of the sample entry.
                val channels = fileWord(data, entry.start + 24, false)
                require(channels in 1..8)
                require(fileWord(data, entry.start + 26, false) in listOf(8, 16, 24, 32))
            }
        }
    }

    private fun children(data: ByteArray, parent: Atom): List<Atom> =
        atoms(data, parent.start + 8, parent.end)

    private fun atoms(data: ByteArray, start: Int, end: Int): List<Atom> {
        var offset = start
        val result = ArrayList<Atom>()
        while (offset < end) {
            require(end - offset >= 8 && result.size < 4096)
            val size = fileUint(data, offset, false)
            // Sizes below 8, including 0 and 1, are rejected, and an atom may not run past the
            // range. With 100 bytes left, sizes 60 then 40 pass, while 120 fails.
            require(size in 8..(end - offset).toLong())
            result += Atom(String(data, offset + 4, 4, Charsets.US_ASCII), offset,
                offset + size.toInt())
            offset += size.toInt()
        }
        require(offset == end)
        return result
    }
}
