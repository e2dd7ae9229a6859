/*
 * Immutable holder for an accepted share's packet, hash, certificates and admission time.
 */
package org.veltetia.core

data class NativeAcceptedShare(
    val packet: ByteArray,
    val packetHash: ByteArray,
    val signingCertificate: ByteArray,
    val receivingCertificate: ByteArray,
    val admittedAt: Long,
)
