/*
 * Reads fixed-offset binary records (envelopes, sealed share packets, contributions and access
 * requests) into view objects and does no cryptographic checking. Each public reader compares a
 * four-byte ASCII tag at offset 0, then pulls fields from the offsets declared below. Every failed
 * require or out-of-range read goes through tolerant, so malformed input yields null instead of an
 * exception. Envelope parsing walks the manifest, nonce, tag, blob and length-prefixed share
 * packets in order, hands each packet to sharePacket, and then reads the trailing signature.
 * Multi-byte integers are big-endian, which is ByteBuffer's default.
 */
package org.veltetia.core

import java.nio.ByteBuffer

private const val MODE_OFFSET = 14
private const val MANIFEST_LENGTH_OFFSET = 15
private const val MANIFEST_OFFSET = 19
/**
 * The MANIFEST_* values below are relative to MANIFEST_OFFSET. A manifest of at least 129 bytes
 * keeps the threshold byte at 119, the lawyer byte at 120 and the eight-byte content length at 121
 * inside it.
 */
private const val MANIFEST_HEADER_BYTES = 129
private const val MANIFEST_CONTENT_LENGTH = 121
private const val MANIFEST_LAWYERS = 120
private const val MANIFEST_THRESHOLD = 119
private const val ID_BYTES = 16
private const val NONCE_BYTES = 12
private const val TAG_BYTES = 16
private const val HPKE_ENC_BYTES = 32
private const val HPKE_CIPHERTEXT_BYTES = 54
private const val PACKET_KEM = 7
private const val PACKET_KDF = 9
private const val PACKET_AEAD = 11
private const val PACKET_RECIPIENT_PERSON = 151
private const val PACKET_RECIPIENT_DEVICE = PACKET_RECIPIENT_PERSON + ID_BYTES
private const val PACKET_ROLE = 215
private const val PACKET_INDEX = PACKET_ROLE + 1
/**
 * Chained share packet offsets: role at 215, index at 216, enc at 219, ciphertext at 251 and the
 * signature length prefix at 305.
 */
private const val PACKET_ENC = PACKET_INDEX + 3
private const val PACKET_CIPHERTEXT = PACKET_ENC + HPKE_ENC_BYTES
private const val PACKET_SIGNATURE_LENGTH = PACKET_CIPHERTEXT + HPKE_CIPHERTEXT_BYTES
private const val CONTRIBUTOR_PERSON = 249
private const val CONTRIBUTION_ROLE = 345
/**
 * Chained contribution offsets: role at 345, index at 346, enc at 347, ciphertext at 379 and the
 * signature length prefix at 433.
 */
private const val CONTRIBUTION_INDEX = CONTRIBUTION_ROLE + 1
private const val CONTRIBUTION_ENC = CONTRIBUTION_INDEX + 1
private const val CONTRIBUTION_CIPHERTEXT = CONTRIBUTION_ENC + HPKE_ENC_BYTES
private const val CONTRIBUTION_SIGNATURE_LENGTH = CONTRIBUTION_CIPHERTEXT + HPKE_CIPHERTEXT_BYTES
/**
 * Request offsets: threshold at 87, lawyers at 88, 32-byte temporary key at 201, and the
 * eight-byte created and expires values at 233 and 241.
 */
private const val REQUEST_THRESHOLD = 71 + 16
private const val REQUEST_LAWYERS = REQUEST_THRESHOLD + 1
private const val REQUEST_TEMPORARY_PUBLIC = 201
private const val REQUEST_CREATED = REQUEST_TEMPORARY_PUBLIC + 32
private const val REQUEST_EXPIRES = REQUEST_CREATED + 8

/**
 * Read-only wire views. Pure functions of the input; each returns null when the bytes
 * are not a valid instance of the layout.
 *
 * They do not parse the ciphertext blob or the canonical plaintext.
 */
object WireLayouts {

    /**
     * Any exception thrown while parsing makes this return null.
     */
    fun envelope(bytes: ByteArray): EnvelopeView? = tolerant { parseEnvelope(bytes) }

    fun sharePacket(bytes: ByteArray): SealedShareView? = tolerant {
        require(magic(bytes) == "SDSP")
        // The profile stays a signed byte value, and signatureBlock rejects any profile that
        // SignatureProfiles.valid refuses.
        val profile = bytes[PROFILE_OFFSET].toInt()
        SealedShareView(
            profile = profile,
            suite = suite(bytes),
            person = Encoding.hex(slice(bytes, PACKET_RECIPIENT_PERSON, ID_BYTES)),
            device = Encoding.hex(slice(bytes, PACKET_RECIPIENT_DEVICE, ID_BYTES)),
            role = bytes[PACKET_ROLE].toInt() and 0xff,
            index = bytes[PACKET_INDEX].toInt() and 0xff,
            enc = slice(bytes, PACKET_ENC, HPKE_ENC_BYTES),
            ciphertext = slice(bytes, PACKET_CIPHERTEXT, HPKE_CIPHERTEXT_BYTES),
            signature = signatureBlock(bytes, PACKET_SIGNATURE_LENGTH, profile),
        )
    }

    /**
     * Same shape as sharePacket but with shifted offsets; there is no device id, and the person id
     * comes from offset 249.
     */
    fun contribution(bytes: ByteArray): SealedShareView? = tolerant {
        require(magic(bytes) == "SDAC")
        val profile = bytes[PROFILE_OFFSET].toInt()
        SealedShareView(
            profile = profile,
            suite = suite(bytes),
            person = Encoding.hex(slice(bytes, CONTRIBUTOR_PERSON, ID_BYTES)),
            device = null,
            role = bytes[CONTRIBUTION_ROLE].toInt() and 0xff,
            index = bytes[CONTRIBUTION_INDEX].toInt() and 0xff,
            enc = slice(bytes, CONTRIBUTION_ENC, HPKE_ENC_BYTES),
            ciphertext = slice(bytes, CONTRIBUTION_CIPHERTEXT, HPKE_CIPHERTEXT_BYTES),
            signature = signatureBlock(bytes, CONTRIBUTION_SIGNATURE_LENGTH, profile),
        )
    }

    fun request(bytes: ByteArray): RequestView? = tolerant {
        require(magic(bytes) == "SDAR")
        val buffer = ByteBuffer.wrap(bytes)
        // Example: created 1000 and expires 4600 give a lifetimeSeconds of 3600.
        RequestView(
            profile = bytes[PROFILE_OFFSET].toInt(),
            threshold = bytes[REQUEST_THRESHOLD].toInt() and 0xff,
            lawyers = bytes[REQUEST_LAWYERS].toInt() and 0xff,
            temporaryPublic = slice(bytes, REQUEST_TEMPORARY_PUBLIC, 32),
            lifetimeSeconds = buffer.getLong(REQUEST_EXPIRES) - buffer.getLong(REQUEST_CREATED),
        )
    }

    private fun parseEnvelope(bytes: ByteArray): EnvelopeView {
        require(magic(bytes) == "SDEV")
        val buffer = ByteBuffer.wrap(bytes)
        val profile = bytes[PROFILE_OFFSET]
        // Masking reads the length as unsigned, so 0xFFFFFFFF becomes 4294967295 instead of -1,
        // and the Long sum on the next check cannot overflow.
        val manifestLength = buffer.getInt(MANIFEST_LENGTH_OFFSET).toLong() and 0xffff_ffffL
        require(manifestLength >= MANIFEST_HEADER_BYTES)
        require(MANIFEST_OFFSET + manifestLength <= bytes.size)

        val lawyers = bytes[MANIFEST_OFFSET + MANIFEST_LAWYERS].toInt() and 0xff
        val blobSize = buffer.getLong(MANIFEST_OFFSET + MANIFEST_CONTENT_LENGTH)
        // Bounding by bytes.size keeps the toInt call below exact.
        require(blobSize >= 0 && blobSize <= bytes.size)

        // Manifest, then nonce and tag, then the ciphertext blob, then the share packets.
        val manifestSize = manifestLength.toInt()
        val nonceStart = MANIFEST_OFFSET + manifestSize
        val tagStart = nonceStart + NONCE_BYTES
        val blobStart = tagStart + TAG_BYTES
        // Example: a manifest length of 129 puts the nonce at 148, the tag at 160 and the blob at
        // 176, so a 100-byte blob puts the packets at 276.
        require(blobStart + blobSize <= bytes.size)
        val blobLength = blobSize.toInt()
        val packetsStart = blobStart + blobLength

        // There are lawyers plus one packets, each with a two-byte unsigned length prefix;
        // afterwards the cursor sits where the signature block starts.
        val packetCount = lawyers + 1
        val packets = ArrayList<ByteArray>(packetCount)
        var cursor = packetsStart
        repeat(packetCount) {
            // A prefix read past the end throws IndexOutOfBoundsException, and tolerant turns that
            // into null.
            val length = buffer.getShort(cursor).toInt() and 0xffff
            val start = cursor + 2
            val end = start + length
            require(end <= bytes.size)
            packets.add(bytes.copyOfRange(start, end))
            cursor += length + 2
        }

        // Any profile other than 2 is reported as signature profile 1.
        val signatureProfile = if (profile.toInt() == SignatureProfiles.RSA_PSS_3072) SignatureProfiles.RSA_PSS_3072 else SignatureProfiles.ECDSA_SECP256K1
        val mode = bytes[MODE_OFFSET]
        val threshold = bytes[MANIFEST_OFFSET + MANIFEST_THRESHOLD].toInt() and 0xff
        val nonce = bytes.copyOfRange(nonceStart, tagStart)
        val tag = bytes.copyOfRange(tagStart, blobStart)
        val packetBytes = cursor - packetsStart
        // A packet that sharePacket cannot read becomes a null view, while its raw bytes are still
        // kept in packets.
        val views = packets.map { sharePacket(it) }
        val signature = signatureBlock(bytes, cursor, profile.toInt())
        return EnvelopeView(
            profile.toInt(),
            mode.toInt(),
            manifestSize,
            threshold,
            lawyers,
            nonce,
            tag,
            blobStart,
            blobLength,
            packetBytes,
            views,
            packets,
            signatureProfile,
            signature,
        )
    }

    /** Two-byte length prefix under profile 2, one-byte otherwise; the block must end the input. */
    private fun signatureBlock(bytes: ByteArray, start: Int, profile: Int): ByteArray {
        require(SignatureProfiles.valid(profile))
        // Example: under profile 1 with a length byte of 64, bytes start+1 up to start+65 are
        // copied, and that end must equal bytes.size. An over-long length instead fails inside
        // copyOfRange; both failures end as null.
        val lengthBytes = if (profile == SignatureProfiles.RSA_PSS_3072) 2 else 1
        val length = if (profile == SignatureProfiles.RSA_PSS_3072) {
            ByteBuffer.wrap(bytes).getShort(start).toInt() and 0xffff
        } else {
            bytes[start].toInt() and 0xff
        }
        return bytes.copyOfRange(start + lengthBytes, start + lengthBytes + length)
            .also { require(start + lengthBytes + length == bytes.size) }
    }

    /**
     * Reads the three unsigned 16-bit ids at offsets 7, 9 and 11 and formats each as four hex
     * digits, for example 0x0020.
     */
    private fun suite(bytes: ByteArray): String {
        val buffer = ByteBuffer.wrap(bytes)
        return "KEM 0x%04x · KDF 0x%04x · AEAD 0x%04x".format(
            buffer.getShort(PACKET_KEM).toInt() and 0xffff,
            buffer.getShort(PACKET_KDF).toInt() and 0xffff,
            buffer.getShort(PACKET_AEAD).toInt() and 0xffff,
        )
    }

    /**
     * decodeToString replaces invalid UTF-8 with replacement characters, so bad tags simply fail
     * the comparison.
     */
    private fun magic(bytes: ByteArray): String = slice(bytes, 0, 4).decodeToString()

    private fun slice(bytes: ByteArray, offset: Int, size: Int): ByteArray =
        bytes.copyOfRange(offset, offset + size)

    /**
     * Catches RuntimeException, which covers IllegalArgumentException from require and
     * IndexOutOfBoundsException from array and buffer reads. Errors still propagate.
     */
    private fun <T> tolerant(read: () -> T): T? = try {
        read()
    } catch (e: RuntimeException) {
        null
    }
}
