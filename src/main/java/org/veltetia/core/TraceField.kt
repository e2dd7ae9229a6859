/*
 * Models what a trace step showed as a sealed set of field kinds, each with a display name;
 * consumers such as TraceFormat.summary branch over every subtype exhaustively.
 */
package org.veltetia.core

/**
 * Un campo visible de un paso: el valor concreto que vio el usuario.
 */
sealed interface TraceField {
    val name: String

    /** El byte-stripe del sDOC: cada segmento dibuja proporcional a su tamaño. */
    data class Layout(override val name: String, val segments: List<Segment>) : TraceField {
        val size: Int get() = segments.sumOf { it.size }
    }

    /** Bytes enteros. Guarda hasta 512 bytes de muestra. */
    class Bytes(override val name: String, value: ByteArray, total: Int = value.size) : TraceField {
        init {
            require(total >= value.size)
        }

        /**
         * Stores a copy capped at 512 bytes while size keeps the full total: a 2000-byte input
         * keeps 512 bytes, size 2000 and truncated true.
         */
        val value = value.copyOf(minOf(value.size, 512))
        val size = total
        val truncated get() = size > value.size
    }

    /** Una digestión. */
    class Digest(override val name: String, val algorithm: String, value: ByteArray) : TraceField {
        /**
         * Copies the input, so later writes to the caller's array do not change the stored digest.
         */
        val value = value.copyOf()
    }

    /** Un texto ya legible. */
    data class Text(override val name: String, val value: String) : TraceField

    /** El paso hizo algo no visible; `ok` dice si terminó bien y el texto dice qué. */
    data class Check(override val name: String, val ok: Boolean, val detail: String? = null) : TraceField

    /** El paso movió bytes pero no hay nada que pintar. */
    data class Hidden(override val name: String, val size: Int) : TraceField
}
