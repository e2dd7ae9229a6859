/*
 * Turns trace values into the strings the user reads: bytes into hex, byte counts and microsecond
 * durations into scaled units, and each TraceField into a one-line summary. stripWidths splits a
 * fixed number of columns among a Layout's segments to draw the byte stripe.
 */
package org.veltetia.core

import java.util.Locale

/**
 * Los textos que el usuario lee. Todo lo que sea formato vive acá: recibe
 * números y bytes, y les pone forma.
 */
object TraceFormat {

    /**
     * Groups digits in fours, two bytes each: bytes 01 02 03 become "0102 03".
     */
    fun hex(value: ByteArray): String =
        value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
            .chunked(4)
            .joinToString(" ")

    fun plainHex(value: ByteArray): String =
        value.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Los primeros y los últimos bytes. La identidad de un dato cabe en una línea. */
    fun shortHex(value: ByteArray): String {
        val h = value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Up to 12 bytes print whole; longer values keep the first 8 and last 4 bytes, so 32 bytes
        // give 16 digits, an ellipsis and 8 digits.
        if (value.size <= 12) return h
        return h.take(16) + "…" + h.takeLast(8)
    }

    fun size(bytes: Int): String = when {
        bytes < 1024 -> "$bytes B"
        // Locale.ROOT keeps a dot as decimal separator: 1536 gives "1.5 KiB".
        bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0)
        else -> String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024))
    }

    fun duration(micros: Long): String = when {
        micros < 1_000 -> "$micros µs"
        micros < 1_000_000 -> String.format(Locale.ROOT, "%.1f ms", micros / 1_000.0)
        else -> String.format(Locale.ROOT, "%.2f s", micros / 1_000_000.0)
    }

    fun summary(field: TraceField): String = when (field) {
        is TraceField.Layout -> "${size(field.size)} · ${field.segments.size} campos"
        is TraceField.Bytes -> "${size(field.size)} · ${shortHex(field.value)}"
        is TraceField.Digest -> "${field.algorithm} · ${shortHex(field.value)}"
        is TraceField.Text -> field.value
        is TraceField.Check -> "${if (field.ok) "✓" else "✗"}${field.detail?.let { " $it" } ?: ""}"
        is TraceField.Hidden -> "${size(field.size)} · oculto"
    }

    /**
     * Cuántas columnas le corresponden a cada segmento de una cinta de `total`
     * celdas: cada segmento recibe un mínimo (`minimum`, o menos si no caben
     * todos) más una parte proporcional a su tamaño, y cualquier columna que
     * sobre por redondeo se le da al segmento más ancho.
     *
     * El reparto es por enteros puros, sin depender del ancho físico en píxeles.
     */
    fun stripWidths(layout: TraceField.Layout, total: Int, minimum: Int): List<Int> {
        val segments = layout.segments
        if (segments.isEmpty()) return emptyList()
        // The minimum shrinks when segments would not fit: 4 segments in 10 columns with minimum 3
        // get 2 each.
        val min = minOf(minimum, total / segments.size)
        val extra = total - segments.size * min
        // Kept at least 1 so all-zero segment sizes do not divide by zero; every width then equals
        // the minimum.
        val sizes = layout.size.coerceAtLeast(1)
        val widths = segments.map { it.size * extra / sizes + min }.toMutableList()

        // El redondeo de la división (y el reparto de los mínimos) pueden dejar
        // columnas sin asignar. Van al segmento más ancho, para que la suma
        // encaje siempre exactamente en `total`.
        val widest = widths.indexOf(widths.max())
        // indexOf picks the first on ties. Sizes 10 and 30, total 20, minimum 3 give 6 and 13, and
        // the spare column turns 13 into 14.
        widths[widest] += total - widths.sum()
        return widths
    }
}
