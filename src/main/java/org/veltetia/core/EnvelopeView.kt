/*
 * Read-only holder of an envelope's decoded header, packet and signature fields. Only code in this
 * module can construct it.
 */
package org.veltetia.core

class EnvelopeView internal constructor(
    val profile: Int,
    val mode: Int,
    val manifestBytes: Int,
    val threshold: Int,
    val lawyers: Int,
    val nonce: ByteArray,
    val tag: ByteArray,
    val ciphertextOffset: Int,
    val ciphertextBytes: Int,
    val packetBlockBytes: Int,
    val packets: List<SealedShareView?>,
    val packetBytes: List<ByteArray>,
    val signatureFieldBytes: Int,
    val signature: ByteArray
)
