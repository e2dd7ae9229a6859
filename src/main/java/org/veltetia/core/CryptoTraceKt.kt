/*
 * Holds the patterns that decide whether an exception message may be published, plus the default
 * number of steps the trace keeps.
 */
@file:JvmName("CryptoTraceKt")

package org.veltetia.core

/** Corrida larga de letras, dígitos, guiones o guiones bajos; un mensaje que la contenga se rechaza. */
internal val LONG_RUN = Regex("[A-Za-z0-9_-]{16,}")

/** Mensaje "plano": letras de cualquier idioma (con acentos), números, espacios y puntuación sobria. */
internal val PLAIN_MESSAGE = Regex("[\\p{L}\\p{N} .,;:()¿?¡!«»/-]{1,120}")

internal const val TRACE_CAPACITY = 200

private const val FIELD_MAX_BYTES = 512
