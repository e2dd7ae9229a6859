/*
 * Checks a signed envelope against its expected SHA3 hash and its signer's certificate, then
 * writes the result as a pretty-printed JSON sidecar. signed() parses the envelope, recomputes its
 * hash, takes the SPKI from the certificate, and requires both the profile and the key hash to
 * match before returning a SignedEnvelope. json() takes that SignedEnvelope and a file name and
 * writes the sidecar, using algorithm() to turn the profile number into its algorithm string.
 * signed() must therefore run before json().
 */
package org.veltetia.core

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The signature sidecar format (SDOC-SIGNATURE-SIDECAR-v1): a JSON file that carries
 * the signer's key, the signature and the identity of the signed envelope.
 */
public object SignatureSidecar {
    /** The pinned format identifier. */
    public const val FORMAT: String = "SDOC-SIGNATURE-SIDECAR-v1"

    /** Algorithm string of a signature profile, including the fixed 32-byte PSS salt. */
    public fun algorithm(profile: Int): String = when (profile) {
        SignatureProfiles.RSA_PSS_3072 ->
            "RSASSA-PSS-3072/SHA3-256/MGF1-SHA3-256/salt-32"
        // Any profile other than 1 or 2 throws, so json() also fails for a record that carries an
        // unknown profile.
        SignatureProfiles.ECDSA_SECP256K1 ->
            "ECDSA-secp256k1/SHA3-256/DER-low-S"
        else -> throw ClientProblem("Perfil de firma desconocido.")
    }

    /** Checks a signed envelope against its hash and its signer's certificate and
     * builds the signature record plus the signer material the sidecar needs. */
    public fun signed(
        documentId: String,
        version: Long,
        envelope: ByteArray,
        envelopeHash: ByteArray,
        signingCertificate: ByteArray,
    ): SignedEnvelope {
        // The envelope is parsed before any check, and its profile, sender key hash, device id,
        // signature and signed length feed everything below.
        val parsed = EnvelopeSignatures.parse(envelope)
        // The hash is recomputed over the whole envelope and compared byte for byte with the one
        // supplied.
        if (!EnvelopeSignatures.sha3(envelope).contentEquals(envelopeHash)) {
            throw ClientProblem("El sobre no coincide con su hash.")
        }
        val spki = Der.subjectPublicKeyInfo(signingCertificate)
        // The envelope's declared profile must equal the profile of the certificate's key, so an
        // envelope cannot claim a different algorithm from its key.
        if (EnvelopeSignatures.spkiProfile(spki) != parsed.profile) {
            throw ClientProblem("El perfil del sobre no es el de su firmante.")
        }
        // The SHA3 of the DER SPKI identifies the key: it must equal the sender key hash in the
        // envelope, and in hex it becomes signerKeyId.
        val keyHash = EnvelopeSignatures.sha3(spki)
        if (!keyHash.contentEquals(parsed.senderKeyHash)) throw ClientProblem("La clave no es la del autor.")
        return SignedEnvelope(
            VersionSignatureInfo(
                documentId, version, parsed.senderDeviceId, parsed.profile,
                Base64.getEncoder().encodeToString(parsed.signature),
                Encoding.hex(keyHash), Encoding.hex(EnvelopeSignatures.sha3(envelope)), envelope.size,
            ),
            envelope, parsed.signedLength, spki,
        )
    }

    /** The sidecar bytes for a signed envelope. */
    public fun json(signed: SignedEnvelope, fileName: String): ByteArray {
        // A bare file name: bounded length, no control characters, no path separators.
        if (fileName.length !in 1..FILE_NAME_MAX_CHARS ||
            fileName.any { it.isISOControl() || it == '/' || it == '\\' }
        ) {
            // For example, an empty name or "a/b.pdf" is rejected and "contract.pdf" passes; the
            // length limit counts UTF-16 chars, not bytes.
            throw ClientProblem("Nombre de archivo no válido.")
        }
        val info = signed.info
        val sidecar = buildJsonObject {
            put("format", FORMAT)
            put("profile", info.profile)
            put("algorithm", algorithm(info.profile))
            put("file_name", fileName)
            put("document_id", info.documentId)
            put("document_version", info.version)
            put("envelope_sha3_256", info.envelopeSha3)
            put("signed_length", signed.signedLength)
            // This is a fixed descriptive string, not a computed value: the signature covers the
            // domain tag followed by the first signed_length bytes of the envelope.
            put("signed_message", "\"SDOC-DOCUMENT-SIGN-v1\" || file[0:signed_length]")
            put("signer_key_id", info.signerKeyId)
            put("signer_spki", Base64.getEncoder().encodeToString(signed.signerSpki))
            put("signature", info.signatureBase64)
        }
        // A newline is appended after the indented JSON, and the text is then encoded as UTF-8.
        return (SIDECAR_JSON.encodeToString(JsonObject.serializer(), sidecar) + "\n").encodeToByteArray()
    }
}

/*
 * Holds the sidecar's indented JSON settings and its cap on file-name length.
 */
/** Pretty-printed JSON for sidecar files. */
internal val SIDECAR_JSON = Json { prettyPrint = true }

internal const val FILE_NAME_MAX_CHARS = 255
