/*
 * Shared constants for evidence export: trace labels, the labels hashed into commits and
 * signatures, and the endorsement-file offsets that the generated shell commands rely on.
 */
@file:JvmName("EvidenceTraceKt")

package org.veltetia.core

internal const val EXPORT_TITLE = "Exportar evidencia"

internal const val EXPORT_PRIMITIVE = "SHA3-256 · SDOC-ENDORSEMENT-EVIDENCE-v1"

internal const val COMMIT_LABEL = "SDOC-ENDORSE-COMMIT-v1"

internal const val SDEN = ".sden"

internal const val ROLE_OFFSET = 185

internal const val DEVICE_OFFSET = 137

/**
 * openssl dgst options for RSA-PSS with a 32-byte salt and SHA3-256 MGF1. The trailing space
 * separates them from -verify.
 */
internal const val PSS_OPTIONS =
    "-sigopt rsa_padding_mode:pss -sigopt rsa_pss_saltlen:32 -sigopt rsa_mgf1_md:sha3-256 "

/** Archivos privados: la traza solo muestra su tamaño, no su contenido. */
internal val PRIVATE_FILES = setOf("content.sdcf", "salt.hex")
