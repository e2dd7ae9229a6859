/*
 * Describes one document version for native verification, opening, requests, contributions and
 * endorsement checks.
 */
package org.veltetia.core

data class NativeDocumentVersion(
    val envelope: ByteArray,
    val manifestHash: ByteArray,
    val envelopeHash: ByteArray,
    val signingCertificate: ByteArray,
    val receivingCertificate: ByteArray,
    val admittedAt: Long,
)
