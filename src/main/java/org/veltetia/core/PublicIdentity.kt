/*
 * Reads a fixed-layout encoded identity: bytes 16–47 must match the configured person and device
 * ids, bytes 48–79 become a hex signing-key hash and bytes 80–111 a base64 receiving key.
 */
package org.veltetia.core

class PublicIdentity(encoded: ByteArray, config: ProfileConfig) {
    /**
     * Property initializers run before the init block, so an array shorter than 112 bytes throws
     * here, before the id checks.
     */
    val signingKeyHash: String = Encoding.hex(encoded.copyOfRange(SIGNING_HASH_START, SIGNING_HASH_START + 32))
    val receivingPublicKey: String = Encoding.base64(encoded.copyOfRange(RECEIVING_KEY_START, RECEIVING_KEY_END))

    // The encoded identity must belong to the configured person and device.
    init {
        val personId = encoded.copyOfRange(PERSON_ID_START, PERSON_ID_START + 16)
        val deviceId = encoded.copyOfRange(DEVICE_ID_START, DEVICE_ID_START + 16)
        // contentEquals compares the bytes themselves, so a mismatch fails require with
        // IllegalArgumentException.
        require(personId.contentEquals(Encoding.hex(config.personId, 16)))
        require(deviceId.contentEquals(Encoding.hex(config.deviceId, 16)))
    }
}

private const val PERSON_ID_START = 16
private const val DEVICE_ID_START = 32
private const val SIGNING_HASH_START = 48
private const val RECEIVING_KEY_START = 80
private const val RECEIVING_KEY_END = 112
