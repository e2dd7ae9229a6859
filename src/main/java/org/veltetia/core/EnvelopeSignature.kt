/*
 * Declares EnvelopeSignature, a plain holder for a profile number, a signed length, signature
 * bytes, a sender device id and a sender key hash. It also declares private offset and size
 * constants and three public byte arrays, which other code can compare against raw bytes.
 */
package org.veltetia.core

/**
 * Only stores its values and does no checking; signature and senderKeyHash are kept as given.
 */
class EnvelopeSignature(
    val profile: Int,
    val signedLength: Int,
    val signature: ByteArray,
    val senderDeviceId: String,
    val senderKeyHash: ByteArray
)

private const val MANIFEST_CONTENT_LENGTH = 121
private const val MANIFEST_HEADER_BYTES = 129
private const val MANIFEST_LENGTH_OFFSET = 15
private const val SHARING_OFFSET = 14
private const val MANIFEST_OFFSET = 19
private const val MANIFEST_SENDER_DEVICE = 71
private const val MANIFEST_SENDER_KEY_HASH = 87
private const val MANIFEST_LAWYER_COUNT = 120
private const val NONCE_AND_TAG_BYTES = 28

val ENVELOPE_PREFIX = byteArrayOf(
    0x53, 0x44, 0x45, 0x56, 0x01, 0x05, 0x00, 0x00, 0x20, 0x00, 0x01, 0x00, 0x02, 0x01, 0x01
)
val RSA_ENCRYPTION_OID = byteArrayOf(
    0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x01
)
val EC_PUBLIC_KEY_OID = byteArrayOf(
    0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x02, 0x01
)
