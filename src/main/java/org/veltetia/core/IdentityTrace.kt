/*
 * Builds read-only lists of TraceField entries, labelled in Spanish, that describe each identity
 * step for display: public keys, session lease, enrollment decision, certificate validation,
 * enrollment proof, enrollment request and login. Callers pass the bytes and objects a step
 * already produced, and the object holds no state. It only decodes, hashes the SPKI and slices the
 * evidence bytes, and its Layout entries map signed structures with the size constants above.
 */
package org.veltetia.core

import java.time.Instant
import kotlinx.serialization.json.jsonObject

private const val ID_BYTES = 16

private const val SERVICE_BYTES = 32

private const val TRANSCRIPT_DOMAIN_BYTES = 22

private const val TRANSCRIPT_PURPOSE_BYTES = 21

// Everything in the enrollment transcript except the variable-length SPKI.
private const val TRANSCRIPT_FIXED_BYTES = TRANSCRIPT_DOMAIN_BYTES + TRANSCRIPT_PURPOSE_BYTES +
        3 * ID_BYTES + Short.SIZE_BYTES + 32 + Long.SIZE_BYTES

/**
 * Offsets into VerifiedAuthority.evidence: bytes 0 to 31 hold the authority digest, and numbers
 * are read at 32, 40 and 48, 8 bytes apart, so the evidence must span at least 56 bytes.
 */
private const val EVIDENCE_CRL_NUMBER = 32

private const val EVIDENCE_CRL_LAST_UPDATE = 40

private const val EVIDENCE_CRL_NEXT_UPDATE = 48

/**
 * Byte map of the login challenge shown by loginFields. Its segments add up to 166 bytes, but the
 * map is fixed and is never compared with the length of the challenge passed in.
 */
private val LOGIN_CHALLENGE = listOf(
    Segment("SDLG", 4),
    Segment("Versión", 1),
    Segment("Propósito", 1),
    Segment("Servicio", SERVICE_BYTES),
    Segment("Id del reto", ID_BYTES),
    Segment("Nonce", 32),
    Segment("Persona", ID_BYTES),
    Segment("Dispositivo", ID_BYTES),
    Segment("Id de clave de firma", 32),
    Segment("Creación", Long.SIZE_BYTES),
    Segment("Vencimiento", Long.SIZE_BYTES),
)

internal object IdentityTrace {

    const val HPKE_SUITE =
        "HPKE base · DHKEM(X25519, HKDF-SHA256) · HKDF-SHA256 · AES-256-GCM"

    // The digest is computed here from the same SPKI through EnvelopeSignatures.sha3 rather than
    // supplied, so the shown hash always belongs to the shown key.
    fun publicKeyFields(spki: ByteArray, receiving: ByteArray): List<TraceField> = listOf(
        TraceField.Bytes("SPKI de firma", spki),
        TraceField.Digest("Hash de la clave de firma", "SHA3-256", EnvelopeSignatures.sha3(spki)),
        TraceField.Bytes("Pública X25519", receiving),
    )

    // Only the token's size, a fixed 32, is shown, never its value; expiresAt is read as epoch
    // seconds.
    internal fun sessionFields(lease: SessionLease): List<TraceField> = listOf(
        TraceField.Hidden("Token de sesión", 32),
        TraceField.Text("Alcance", lease.scope),
        TraceField.Text("Vence", Instant.ofEpochSecond(lease.expiresAt).toString()),
    )

    // The signing-key hash and X25519 key are decoded from the candidate's text with the expected
    // size 32. The signed message is only described in words, while payload and signature are
    // shown as given.
    internal fun decisionFields(
        candidate: EnrollmentCandidate,
        approve: Boolean,
        payload: ByteArray,
        signature: ByteArray,
    ): List<TraceField> = listOf(
        TraceField.Text("Etiqueta", DECISION_LABEL),
        decisionLayout(),
        TraceField.Text("Inscripción", candidate.id),
        TraceField.Text("Decisión", if (approve) "aprobar" else "rechazar"),
        TraceField.Digest(
            "Hash de la clave de firma", "SHA3-256",
            Encoding.hex(candidate.signingKeyHash, 32),
        ),
        TraceField.Bytes(
            "Pública X25519",
            Encoding.base64(candidate.receivingPublicKey, 32),
        ),
        TraceField.Bytes("Datos de la decisión", payload),
        TraceField.Text("Mensaje firmado", "SHA3-256(contexto)"),
        TraceField.Bytes("Firma", signature),
    )

    // A static map of the signed decision context whose segments total 227 bytes; nothing here
    // ties it to the payload's length.
    private fun decisionLayout(): TraceField = TraceField.Layout(
        "Contexto firmado",
        listOf(
            Segment(DECISION_LABEL, 24),
            Segment("Servicio", SERVICE_BYTES),
            Segment("Acción", ID_BYTES),
            Segment("Dispositivo que decide", ID_BYTES),
            Segment("Inscripción", ID_BYTES),
            Segment("Persona", ID_BYTES),
            Segment("Dispositivo", ID_BYTES),
            Segment("Clase", 1),
            Segment("Finalidad", 1),
            Segment("Reemplaza a", ID_BYTES),
            Segment("Hash de la clave de firma", 32),
            Segment("Pública X25519", 32),
            Segment("Decisión", 1),
            Segment("Vencimiento", Long.SIZE_BYTES),
        ),
    )

    // The five checks are written as constant true and nothing here repeats them. Only the digest,
    // the CRL number and the CRL dates are read from the evidence bytes.
    internal fun certificateFields(
        certificates: StoredCertificates,
        authority: VerifiedAuthority,
    ): List<TraceField> {
        val evidence = authority.evidence
        return listOf(
            TraceField.Check("Raíz igual a la fijada", true),
            TraceField.Check("Cadena raíz → emisora → par", true, "Ed25519"),
            TraceField.Check("Par de este dispositivo", true, "persona, dispositivo y claves"),
            TraceField.Check("CRL firmada y vigente", true),
            TraceField.Check("Sin revocar", true, "firma y recepción"),
            TraceField.Digest("Autoridad", "SHA3-256", evidence.copyOfRange(0, 32)),
            TraceField.Text("Número de CRL", Encoding.uint64(evidence, EVIDENCE_CRL_NUMBER)),
            TraceField.Text("CRL emitida", evidence.instant(EVIDENCE_CRL_LAST_UPDATE)),
            TraceField.Text("CRL vence", evidence.instant(EVIDENCE_CRL_NEXT_UPDATE)),
            TraceField.Bytes("Raíz (DER)", authority.root),
            TraceField.Bytes("Emisora (DER)", authority.issuer),
            TraceField.Bytes("Certificado de firma", certificates.signing.certificate()),
            TraceField.Bytes("Certificado de recepción", certificates.receiving.certificate()),
            TraceField.Bytes("CRL (DER)", authority.crl),
        )
    }

    private fun String.certificate() = Encoding.base64(this, 4096)

    private fun ByteArray.instant(offset: Int): String =
        Instant.ofEpochSecond(Encoding.uint64(this, offset).toULong().toLong()).toString()

    const val DECISION_LABEL = "SDOC-ENROLL-DECISION-v1"

    const val LOGIN_LABEL = "SDOC-LOGIN-SIGNATURE-v1"

    // Profile 1 shows a hidden 32-byte signing key, and any other profile gets a PKCS #8 note
    // instead of a size. The X25519 private key is always shown hidden at 32 bytes.
    fun privateKeyFields(profile: Int): List<TraceField> = listOf(
        if (profile == SignatureProfiles.ECDSA_SECP256K1)
            TraceField.Hidden("Privada de firma", 32)
        else TraceField.Text("Privada de firma", "PKCS #8, no sale del equipo"),
        TraceField.Hidden("Privada X25519", 32),
    )

    // Only profiles 1 and 2 are named here; every other value goes to SignatureProfiles.label.
    fun scheme(profile: Int): String = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "ECDSA secp256k1 · SHA3-256"
        SignatureProfiles.RSA_PSS_3072 -> "RSASSA-PSS-3072 · SHA3-256"
        else -> SignatureProfiles.label(profile)
    }

    // Only profile 2 gets the RSA reference. Every other profile, including those that scheme
    // labels through SignatureProfiles, gets the SEC 1 text.
    fun signatureStandard(profile: Int): String =
        if (profile == SignatureProfiles.RSA_PSS_3072) "RFC 8017 §8.1 · FIPS 202" else "SEC 1 v2 §4.1 · FIPS 202"

    // proof must hold at least two arrays, or indexing throws. Index 0 is shown only by its size
    // and index 1 as the signature.
    internal fun proofFields(
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        proof: Array<ByteArray>,
    ): List<TraceField> = listOf(
        transcriptLayout(transcript),
        TraceField.Bytes("Transcript T", transcript),
        TraceField.Bytes("enc", encapsulatedKey),
        TraceField.Bytes("ct", ciphertext),
        TraceField.Text("info = AAD", "T (${transcript.size} B)"),
        TraceField.Hidden("Secreto del reto", proof[0].size),
        TraceField.Text("Mensaje firmado", "SHA3-256(T ‖ secreto)"),
        TraceField.Bytes("Firma", proof[1]),
        TraceField.Text("Privadas", "abren y firman en el equipo; no salen"),
    )

    // Decodes both public keys from the request JSON's base64 fields and reuses publicKeyFields,
    // so the SPKI hash is recomputed from the request.
    internal fun requestFields(enrollmentId: String, requestJson: String): List<TraceField> {
        val request = ProfileJson.json.parseToJsonElement(requestJson).jsonObject
        val spki = Encoding.base64(request.text("signing_public_key_spki"), 4096)
        val receiving = Encoding.base64(request.text("receiving_public_key"), 32)
        return listOf(TraceField.Text("Inscripción", enrollmentId)) +
                publicKeyFields(spki, receiving) +
                listOf(
                    TraceField.Hidden("Credencial de alta", 32),
                    TraceField.Text("Credencial", "va en Authorization; el equipo la guarda cifrada"),
                )
    }

    internal fun loginFields(challenge: ByteArray, signature: ByteArray): List<TraceField> =
        listOf(
            TraceField.Layout("Reto SDLG", LOGIN_CHALLENGE),
            TraceField.Bytes("Reto", challenge),
            TraceField.Text("Mensaje firmado", "SHA3-256(\"$LOGIN_LABEL\" ‖ reto)"),
            TraceField.Bytes("Firma", signature),
            TraceField.Text("Privada de firma", "no sale del equipo"),
        )

    // The SPKI segment takes whatever the transcript holds beyond the 133 fixed bytes. A 177-byte
    // transcript gives a 44-byte SPKI, and one shorter than 133 bytes gives 0 rather than a
    // negative size.
    internal fun transcriptLayout(transcript: ByteArray): TraceField =
        TraceField.Layout(
            "Estructura de T",
            listOf(
                Segment("SDOC-CA-ENROLLMENT-v1", TRANSCRIPT_DOMAIN_BYTES),
                Segment("activate-device-pair", TRANSCRIPT_PURPOSE_BYTES),
                Segment("Inscripción", ID_BYTES),
                Segment("Persona", ID_BYTES),
                Segment("Dispositivo", ID_BYTES),
                Segment("Longitud del SPKI", Short.SIZE_BYTES),
                Segment("SPKI de firma", (transcript.size - TRANSCRIPT_FIXED_BYTES).coerceAtLeast(0)),
                Segment("Pública X25519", 32),
                Segment("Vencimiento", Long.SIZE_BYTES),
            ),
        )
}
