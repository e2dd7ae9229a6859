/*
 * Validates a signed envelope's fixed header, walks past its manifest and length-prefixed packet
 * entries to find the trailing signature, and returns that signature with its profile, start
 * offset and two header slices. parse calls signatureBlock once the signature start is known.
 * spkiProfile maps a DER public key to the same profile numbers, 1 for EC and 2 for RSA. sha3
 * hashes byte parts with the JVM provider and falls back to NativeBridge when SHA3-256 is
 * unavailable.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object EnvelopeSignatures {
    const val DOCUMENT_SIGN_LABEL = "SDOC-DOCUMENT-SIGN-v1"

    fun parse(envelope: ByteArray): EnvelopeSignature {
        // The size floor keeps the fixed header reads below, up to the long at offset 140, inside
        // the array.
        require(envelope.size > 148)
        // Los bytes 13 y 14 llevan el perfil y el modo; se validan aparte.
        for (index in ENVELOPE_PREFIX.indices)
            if (index != 13 && index != 14 && envelope[index] != ENVELOPE_PREFIX[index])
                throw ClientProblem("No es un sobre SDEV.")
        val profile = envelope[13].toInt()
        if (!SignatureProfiles.valid(profile))
            throw ClientProblem("Perfil de firma desconocido.")
        val mode = envelope[14].toInt()
        if (mode != 1 && mode != 2)
            throw ClientProblem("Modo de reparto desconocido.")

        val bytes = ByteBuffer.wrap(envelope)
        val manifestLength = bytes.getInt(15).toUInt().toLong()
        require(manifestLength >= 129)
        // The manifest follows the 19-byte header, so a manifest length of 200 puts the packet
        // region at offset 219.
        val packetOffset = 19 + manifestLength
        require(packetOffset <= envelope.size)
        val packets = envelope[139].toInt() and 0xFF
        val packetBytes = bytes.getLong(140)
        require(packetBytes in 0L..envelope.size.toLong())

        // Skips 28 bytes and the packetBytes body, then packets + 1 big-endian length-prefixed
        // entries. With two packets and lengths 10, 0 and 5, the offset advances by 12, 2 and 7.
        var offset = packetOffset + 28 + packetBytes
        repeat(packets + 1) {
            require(offset + Short.SIZE_BYTES <= envelope.size)
            val length = bytes.getShort(offset.toInt()).toInt() and 0xFFFF
            offset += Short.SIZE_BYTES + length
        }
        // At least one byte must remain for the signature length field.
        require(offset < envelope.size)
        val start = offset.toInt()
        val fieldBytes = signatureBlock(envelope, profile, start)
        return EnvelopeSignature(
            profile,
            start,
            fieldBytes,
            Encoding.hex(envelope.copyOfRange(90, 106)),
            envelope.copyOfRange(106, 138)
        )
    }

    private fun signatureBlock(envelope: ByteArray, profile: Int, start: Int): ByteArray {
        val lengthBytes: Int
        val signatureBytes: Int
        // Profile 1 uses a one-byte length from 8 to 72. Any other profile needs a two-byte length
        // of exactly 384.
        if (profile == SignatureProfiles.ECDSA_SECP256K1) {
            lengthBytes = 1
            signatureBytes = envelope[start].toInt() and 0xFF
            require(signatureBytes in 8..SignatureProfiles.ECDSA_SIGNATURE_MAX_BYTES)
        } else {
            lengthBytes = 2
            signatureBytes = ByteBuffer.wrap(envelope).getShort(start).toInt() and 0xFFFF
            require(signatureBytes == SignatureProfiles.RSA_PSS_SIGNATURE_BYTES)
        }
        val payload = start + lengthBytes
        // The signature must end exactly at the envelope's end. A start of 500 with a one-byte
        // length of 70 requires a 571-byte envelope.
        if (payload + signatureBytes != envelope.size)
            throw ClientProblem("Bytes sobrantes tras la firma.")
        return envelope.copyOfRange(payload, envelope.size)
    }

    fun spkiProfile(spki: ByteArray): Int {
        val outer = Der.read(spki, 0)
        require(outer.tag == Der.SEQUENCE && outer.end == spki.size)
        val algorithm = Der.read(spki, outer.start)
        require(algorithm.tag == Der.SEQUENCE)
        val oid = Der.read(spki, algorithm.start)
        // The compared slice runs from the algorithm content start to the OID end, so it includes
        // the OID tag and length as well as its value.
        val oidBytes = spki.copyOfRange(algorithm.start, oid.end)
        if (oidBytes.contentEquals(RSA_ENCRYPTION_OID))
            return SignatureProfiles.RSA_PSS_3072
        if (!oidBytes.contentEquals(EC_PUBLIC_KEY_OID))
            throw ClientProblem("Clave de firma no admitida.")
        return SignatureProfiles.ECDSA_SECP256K1
    }

    /**
     * Parts are hashed in order as one concatenated input.
     */
    fun sha3(vararg parts: ByteArray) = try {
        val digest = MessageDigest.getInstance("SHA3-256")
        parts.forEach(digest::update)
        digest.digest()
    } catch (e: NoSuchAlgorithmException) {
        NativeBridge.sha3(arrayOf(*parts))
    }
}
