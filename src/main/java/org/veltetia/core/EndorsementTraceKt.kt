/*
 * Fixed sizes and offsets of the signed endorsement context, which EndorsementTrace uses to slice
 * an SDEN and label the trace.
 */
@file:JvmName("EndorsementTraceKt")

package org.veltetia.core

internal const val COMMIT_BYTES = 32
internal const val CONTEXT_BYTES = 219
/**
 * The commit closes the context: 219 − 32 = 187, so it spans bytes 187 to 218. This matches the
 * last segment below, and the segment sizes add up to 219.
 */
internal const val COMMIT_OFFSET = CONTEXT_BYTES - 32
/**
 * The profile byte sits at index 13, inside the 15-byte prefix segment.
 */
internal const val PROFILE_OFFSET = 13
internal const val PSS_SALT_BYTES = 32
internal const val SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"
internal const val SIGN_TITLE = "Firmar la conformidad"

/** La partición del contexto firmado. */
internal val CONTEXT_SEGMENTS = listOf(
    Segment("Prefijo", 15),
    Segment("Documento", 16),
    Segment("Versión", 8),
    Segment("H_manifest", 32),
    Segment("Reparto", 16),
    Segment("t", 1),
    Segment("N", 1),
    Segment("SHA3 del SDEV", 32),
    Segment("Persona", 16),
    Segment("Dispositivo", 16),
    Segment("signer_key_id", 32),
    Segment("Rol", 1),
    Segment("Intención", 1),
    Segment("Commit", 32),
)
