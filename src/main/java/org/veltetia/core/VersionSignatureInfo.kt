package org.veltetia.core

/**
 * Metadata about a version signature.
 */
data class VersionSignatureInfo(
    val documentId: String,
    val version: Long,
    val authorDeviceId: String,
    val profile: Int,
    val signatureBase64: String,
    val signerKeyId: String,
    val envelopeSha3: String,
    val envelopeBytes: Int,
)
