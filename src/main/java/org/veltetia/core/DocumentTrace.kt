/*
 * Builds display traces for each document operation as ordered lists of TraceField values. The
 * operations are sealing, publishing, verifying, direct and joint opening, access requests and
 * contributions. Each public builder parses raw bytes through WireLayouts views and adds hidden
 * sizes, byte fields, digests and checks marked as passed. Each builder runs inside guard, so any
 * parsing or indexing failure replaces the whole list with one text field. Builders that take an
 * outputs array read its slots by position and skip absent ones.
 */
package org.veltetia.core

import kotlin.math.min

/** Campos de traza de cada operación sobre documentos; si los datos no se pueden leer, la traza queda en un único texto. */
object DocumentTrace {

    /**
     * Public display strings naming each step, its primitives and the standards it cites; none of
     * them is read inside this object.
     */
    const val CONTRIBUTE = "Aportar la parte"
    const val DEVICE_SIGNATURE = "Firma del dispositivo · SHA3-256"
    const val DIRECT_OPEN = "HPKE base · AES-256-GCM"
    const val GCM_STANDARD = "NIST SP 800-38D"
    const val HPKE_SIGNED = "HPKE base · firma del dispositivo"
    const val HPKE_STANDARD = "RFC 9180 §5.1"
    const val JOINT_OPEN = "Shamir GF(2⁸) · AES-256-GCM"
    const val OPEN_DIRECT = "Abrir el paquete directo"
    const val OPEN_JOINT = "Reconstruir la clave y descifrar"
    const val PUBLISH = "Publicar la versión"
    const val RECEIVE = "Recibir una aportación"
    const val REQUEST = "Solicitar el acceso"
    const val SEAL = "Cifrar el documento y entregar la clave"
    const val SEAL_STANDARD = "NIST SP 800-38D · RFC 9180 §5.1"
    const val VERIFY = "Verificar el sobre"

    /**
     * Reads outputs by position: slot 0 is the sealed envelope, slot 1 the upload signature and
     * slot 2 the author's SDEN. The upload and SDEN label fields are added even when their slot is
     * absent.
     */
    fun sealed(manifest: ByteArray, contentBytes: Int, outputs: Array<out ByteArray?>): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>(
            TraceField.Hidden("Documento (SDCF)", contentBytes),
            TraceField.Hidden("K_doc", DOCUMENT_KEY_BYTES),
            TraceField.Digest("AAD = H_manifest", "SHA3-256", EnvelopeSignatures.sha3(manifest)),
            TraceField.Hidden("Compromiso", 32),
        )
        // Sin sobre no hay nada más que mostrar.
        val envelope = outputs.getOrNull(0) ?: return@guard fields
        // If the envelope does not parse, only its formatted size is shown, and no envelope,
        // delivery or envelope-signature fields are added.
        val wire = WireLayouts.envelope(envelope)
        if (wire == null) {
            fields.add(TraceField.Text("Sobre SDEV", TraceFormat.size(envelope.size)))
        } else {
            fields.addAll(envelopeFields(envelope, wire))
            fields.addAll(deliveryFields(wire))
            fields.add(TraceField.Bytes("Firma del sobre", wire.signature))
            fields.add(TraceField.Text("Etiqueta del sobre", EnvelopeSignatures.DOCUMENT_SIGN_LABEL))
        }
        outputs.getOrNull(1)?.let { upload ->
            fields.add(TraceField.Bytes("Firma de carga", upload))
        }
        fields.add(TraceField.Text("Etiqueta de carga", UPLOAD_LABEL))
        // La tercera salida es la SDEN del autor.
        outputs.getOrNull(2)?.let { endorsement -> fields.add(TraceField.Hidden("SDEN del autor", endorsement.size)) }
        fields.add(TraceField.Text("Etiqueta SDEN", ENDORSEMENT_SIGN_LABEL))
        fields
    }

    /**
     * The copy starts at ciphertextOffset and takes at most 512 bytes. If the parsed offsets reach
     * past the envelope, copyOfRange throws and the caller's guard turns the whole trace into one
     * text field.
     */
    private fun envelopeFields(envelope: ByteArray, wire: EnvelopeView): List<TraceField> {
        // Del texto cifrado se muestran como mucho los primeros 512 bytes.
        val visible = envelope.copyOfRange(
            wire.ciphertextOffset,
            wire.ciphertextOffset + min(wire.ciphertextBytes, SHOWN_PREFIX_BYTES),
        )
        // With 2000 ciphertext bytes, visible holds 512 and the field is named as the start of the
        // ciphertext; the full count of 2000 still goes as the third argument.
        val ciphertextName = if (wire.ciphertextBytes > SHOWN_PREFIX_BYTES) "Inicio del texto cifrado" else "Texto cifrado"
        // The prefix and manifest-length sizes are fixed at 15 and 4 bytes; every other segment
        // size comes from the parsed view.
        val accordion = listOf(
            Segment("Prefijo", ENVELOPE_PREFIX_BYTES),
            Segment("Longitud del manifiesto", MANIFEST_LENGTH_BYTES),
            Segment("Manifiesto", wire.manifestBytes),
            Segment("Nonce", wire.nonce.size),
            Segment("Tag", wire.tag.size),
            Segment("Texto cifrado", wire.ciphertextBytes),
            Segment("Paquetes SDSP", wire.packetBlockBytes),
            Segment("Longitud de firma", wire.signatureFieldBytes),
            Segment("Firma", wire.signature.size),
        )
        return listOf(
            TraceField.Bytes("Nonce GCM", wire.nonce),
            TraceField.Bytes("Tag GCM", wire.tag),
            TraceField.Bytes(
                ciphertextName,
                visible,
                wire.ciphertextBytes,
            ),
            TraceField.Layout("Sobre SDEV", accordion),
        )
    }

    private fun deliveryFields(wire: EnvelopeView): List<TraceField> {
        // Mode 2 is the direct mode (see modeName), in which every recipient packet carries the
        // whole K_doc. Any other mode is shown as the client and firm 2-of-2 Shamir split with the
        // firm's lawyer threshold.
        val shared = wire.mode == 2
        val fields = mutableListOf<TraceField>()
        val delivery = if (shared) {
            "K_doc completa por destinatario (${wire.packets.size})"
        } else {
            "Shamir 2 de 2 (cliente · despacho); despacho: ${wire.threshold} de ${wire.lawyers} abogados"
        }
        fields.add(TraceField.Text("Reparto", delivery))
        // The suite comes from the first packet that parsed; if none parsed, no suite field is
        // added.
        wire.packets.firstNotNullOfOrNull { it }?.let { fields.add(TraceField.Text("Suite HPKE", it.suite)) }
        fields.add(TraceField.Text("info HPKE", "$SHARE_HPKE_INFO ‖ cabecera SDSP"))
        fields.add(TraceField.Text("Etiqueta SDSP", SHARE_SIGN_LABEL))
        val payload = if (shared) "Carga con K_doc" else "Parte"
        // Unreadable packets still take their number, so the field numbers match packet positions
        // in the envelope.
        wire.packets.forEachIndexed { index, item ->
            val number = index + 1
            item?.let { packet ->
                fields.add(TraceField.Text("Destinatario $number", party(packet)))
                // The plaintext size is the ciphertext length minus the 16-byte tag, so a 48-byte
                // ciphertext shows a 32-byte payload.
                fields.add(TraceField.Hidden("$payload $number", packet.ciphertext.size - HPKE_TAG_BYTES))
                fields.add(TraceField.Bytes("enc $number", packet.enc))
                fields.add(TraceField.Bytes("Cifrado $number", packet.ciphertext))
                fields.add(TraceField.Bytes("Firma SDSP $number", packet.signature))
            } ?: fields.add(TraceField.Text("Destinatario $number", "paquete no legible"))
        }
        return fields
    }

    fun published(envelope: ByteArray, signature: String, version: Long): List<TraceField> = guard {
        // The receipt joins the version with the formatted envelope size, and the server receipt
        // check is always shown as passed.
        val receipt = "versión $version · ${TraceFormat.size(envelope.size)}"
        val uploadSignature = Encoding.base64(signature, SignatureProfiles.SIGNATURE_MAX_BYTES)
        listOf(
            TraceField.Bytes("Sobre enviado", envelope),
            TraceField.Bytes("Firma de carga", uploadSignature),
            TraceField.Text("Etiqueta", UPLOAD_LABEL),
            TraceField.Check("Recibo del servidor", true, receipt),
        )
    }

    /**
     * The certificate and envelope-signature checks are always listed as passed. The signature
     * bytes and the mode need a parsable envelope, while the hash is taken straight from the
     * version.
     */
    fun verified(version: NativeDocumentVersion): List<TraceField> = guard {
        val fields = mutableListOf<TraceField>(
            TraceField.Check(
                "Certificados del autor",
                true,
                "cadena y vigencia al admitir · emisor del manifiesto",
            ),
            TraceField.Check("Firma del sobre", true, EnvelopeSignatures.DOCUMENT_SIGN_LABEL),
        )
        WireLayouts.envelope(version.envelope)?.let {
            fields.add(TraceField.Bytes("Firma", it.signature))
            fields.add(TraceField.Text("Modo de reparto", modeName(it.mode)))
        }
        fields.add(TraceField.Digest("Hash del sobre", "SHA3-256", version.envelopeHash))
        fields
    }

    /** Traza de la apertura directa de un paquete. */
    fun openedDirect(packet: ByteArray?, accepted: Boolean, outputs: Array<out ByteArray?>): List<TraceField> =
        guard {
            // accepted chooses the label for the packet's source: an accepted delivery, or this
            // device's own packet inside the envelope.
            val packetLabel = if (accepted) "entrega aceptada" else "paquete propio del sobre"
            val fields = mutableListOf<TraceField>(TraceField.Text("Paquete", packetLabel))
            (packet?.let { WireLayouts.sharePacket(it) })?.let { parsed ->
                fields.add(TraceField.Bytes("enc", parsed.enc))
                fields.add(TraceField.Bytes("Cifrado HPKE", parsed.ciphertext))
                fields.add(TraceField.Bytes("Firma SDSP", parsed.signature))
            }
            // Slot 0 of outputs is the decrypted document and slot 1 the commitment; an absent
            // slot spreads an empty array and adds nothing.
            fields.addAll(
                listOf(
                    TraceField.Check("Firma del emisor", true, SHARE_SIGN_LABEL),
                    TraceField.Hidden("Privada de recepción", 32),
                    TraceField.Hidden("K_doc", DOCUMENT_KEY_BYTES),
                    TraceField.Check("AES-256-GCM", true, "AAD = H_manifest"),
                    *outputs.getOrNull(0)?.let { arrayOf(TraceField.Hidden("Documento (SDCF)", it.size)) }.orEmpty(),
                    *outputs.getOrNull(1)?.let { arrayOf(TraceField.Hidden("Compromiso", it.size)) }.orEmpty(),
                ),
            )
            fields
        }

    /** El paquete de reparto de este dispositivo dentro del sobre, o null si no lo hay. */
    fun ownPacket(envelope: ByteArray, deviceId: String): ByteArray? {
        val wire = WireLayouts.envelope(envelope) ?: return null
        // indexOfFirst gives -1 when no packet belongs to deviceId, and packetBytes.getOrNull(-1)
        // turns that into null. The result relies on packetBytes sharing the indices of packets.
        return wire.packets
            .indexOfFirst { it != null && it.device == deviceId }
            .let { wire.packetBytes.getOrNull(it) }
    }

    /** Traza de la solicitud de acceso: la privada X25519 temporal, la solicitud firmada y la firma de intención. */
    fun requested(outputs: Array<out ByteArray?>): List<TraceField> = guard {
        // Slot 0 of outputs is never read; the temporary private key is shown only as a hidden
        // 32-byte field.
        val fields = mutableListOf<TraceField>(
            TraceField.Hidden("Privada temporal X25519", X25519_PRIVATE_BYTES),
        )
        // Sin solicitud firmada no hay nada más que mostrar.
        val signedRequest = outputs.getOrNull(1) ?: return@guard fields
        // The key, profile, quorum and lifetime are shown only if the signed request parses; the
        // raw signed bytes are added either way.
        WireLayouts.request(signedRequest)?.let { request ->
            fields.add(TraceField.Bytes("Pública temporal", request.temporaryPublic))
            fields.add(TraceField.Text("Esquema", SignatureProfiles.label(request.profile)))
            // With threshold 2 and 5 lawyers this reads "cliente + 2 de 5".
            val lawyerQuorum = "cliente + ${request.threshold} de ${request.lawyers}"
            fields.add(TraceField.Text("Quórum", lawyerQuorum))
            fields.add(TraceField.Text("Vigencia", "${request.lifetimeSeconds} s"))
        }
        fields.add(TraceField.Bytes("SDAR firmado", signedRequest))
        fields.add(TraceField.Text("Etiqueta", REQUEST_SIGN_LABEL))
        // The intent signature sits in slot 2 and is skipped when absent, but its label is always
        // added.
        outputs.getOrNull(2)?.let { intent -> fields.add(TraceField.Bytes("Firma de intención", intent)) }
        fields.add(TraceField.Text("Etiqueta de intención", INTENT_LABEL))
        fields
    }

    /** Traza de una aportación enviada. */
    fun contributed(wire: ByteArray): List<TraceField> = guard {
        // The sender's trace starts with the hidden receiving private key and ends with the HPKE
        // info string.
        val fields = mutableListOf<TraceField>(
            TraceField.Hidden("Privada de recepción", 32),
        )
        fields.addAll(contributionFields(wire))
        fields.add(TraceField.Text("info HPKE", "$CONTRIBUTION_HPKE_INFO ‖ contexto SDAC"))
        fields
    }

    /** Traza de una aportación recibida. */
    fun received(wire: ByteArray): List<TraceField> = guard {
        // The receiver's trace shows the SDAC signature check as passed and the temporary X25519
        // key, and has no HPKE info field.
        val fields = mutableListOf<TraceField>(
            TraceField.Check("Firma SDAC", true, CONTRIBUTION_SIGN_LABEL),
            TraceField.Hidden("Privada temporal X25519", X25519_PRIVATE_BYTES),
        )
        fields.addAll(contributionFields(wire))
        fields
    }

    /** Los campos comunes a las aportaciones enviadas y recibidas. */
    private fun contributionFields(wire: ByteArray): List<TraceField> {
        val fields = mutableListOf<TraceField>()
        // The party and share fields need a parsable contribution, while the signed bytes and
        // label are added regardless. The share size again subtracts the 16-byte tag.
        WireLayouts.contribution(wire)?.let { contribution ->
            fields.add(TraceField.Text("Aporta", party(contribution)))
            fields.add(TraceField.Hidden("Parte", contribution.ciphertext.size - HPKE_TAG_BYTES))
            fields.add(TraceField.Bytes("enc", contribution.enc))
            fields.add(TraceField.Bytes("Cifrado HPKE", contribution.ciphertext))
        }
        fields.add(TraceField.Bytes("SDAC firmado", wire))
        fields.add(TraceField.Text("Etiqueta", CONTRIBUTION_SIGN_LABEL))
        return fields
    }

    /** Traza de la apertura conjunta: las aportaciones reunidas, la clave del documento y el descifrado. */
    fun openedJoint(
        quorum: JointQuorum,
        contributors: Set<String>,
        intent: String,
        content: ByteArray,
    ): List<TraceField> = guard {
        // Shows the counts gathered against the quorum. For example, one client and two of three
        // lawyers reads "cliente 1/1 · abogados 2/3".
        val fields = mutableListOf<TraceField>(
            TraceField.Text(
                "Aportaciones",
                "cliente ${quorum.clients}/1 · abogados ${quorum.lawyers}/${quorum.threshold}",
            ),
        )
        if (contributors.isNotEmpty()) {
            // Sorting fixes the order whatever the set's iteration order, and each id is cut to
            // its short form.
            val codes = contributors.sorted().joinToString(" · ") { shortId(it) }
            fields.add(TraceField.Text("Aportan", codes))
        }
        fields.addAll(
            listOf(
                TraceField.Hidden("K_doc", DOCUMENT_KEY_BYTES),
                TraceField.Check("Firma del sobre", true, EnvelopeSignatures.DOCUMENT_SIGN_LABEL),
                TraceField.Check("AES-256-GCM", true, "AAD = H_manifest"),
                TraceField.Hidden("Documento (SDCF)", content.size),
            ),
        )
        // Only the exact intent "open" adds the commitment field; any other intent ends the trace
        // after the document size.
        if (intent == "open") {
            fields.add(TraceField.Hidden("Compromiso", 32))
        }
        fields
    }

    // Cualquier fallo al leer los datos deja la traza en un único texto.
    private inline fun guard(build: () -> List<TraceField>): List<TraceField> = try {
        // The list is returned only once complete, so a failure part-way discards every field
        // already added. Catching Throwable also covers index errors from copyOfRange.
        build()
    } catch (_: Throwable) {
        listOf(TraceField.Text("Lectura", "no disponible"))
    }

    private fun party(share: SealedShareView): String {
        // Only role 1 reads as the client; every other role value, unknown ones included, reads as
        // a lawyer.
        val role = if (share.role == 1) "cliente" else "abogado"
        return "$role · índice ${share.index} · ${shortId(share.person)}"
    }

    /** Los 8 primeros caracteres del identificador seguidos de una elipsis. */
    internal fun shortId(person: String): String = "${person.take(8)}…"

    /**
     * Mode values other than 1 and 2 read as unknown.
     */
    private fun modeName(mode: Int): String = when (mode) {
        1 -> "conjunto (byte 14 = 1)"
        2 -> "directo (byte 14 = 2)"
        else -> "desconocido"
    }

    /**
     * Only the exact string "direct" selects the direct text; every other mode, unknown ones
     * included, gets the joint description.
     */
    fun sealPrimitive(mode: String): String = when (mode) {
        "direct" -> "AES-256-GCM · HPKE base por destinatario"
        else -> "AES-256-GCM · Shamir GF(2⁸) · HPKE base"
    }

    fun signaturePrimitive(profile: Int): String = "${SignatureProfiles.label(profile)} · SHA3-256"

    /**
     * Only profiles 1 and 2 have a cited standard; any other profile gives null.
     */
    fun signatureStandard(profile: Int): String? = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "SEC 1 v2 §4.1"
        SignatureProfiles.RSA_PSS_3072 -> "RFC 8017 §8.1"
        else -> null
    }

    /** El perfil que firmó el sobre, leído del byte 13 de su cabecera; 0 si el sobre es más corto. */
    fun envelopeProfile(envelope: ByteArray): Int =
        envelope.getOrNull(13)?.toInt() ?: 0
}

/*
 * Private file-level constants for the sizes and labels that DocumentTrace writes. The sizes are
 * 32-byte keys, commitments and X25519 privates, the 15-byte envelope prefix, the 4-byte manifest
 * length, the 16-byte HPKE tag and the 512-byte shown ciphertext.
 */
private const val CONTRIBUTION_HPKE_INFO = "SDOC-ACCESS-CONTRIBUTION-HPKE-v1"

private const val CONTRIBUTION_SIGN_LABEL = "SDOC-ACCESS-CONTRIBUTION-SIGN-v1"

private const val DOCUMENT_KEY_BYTES = 32

private const val ENDORSEMENT_SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"

private const val ENVELOPE_PREFIX_BYTES = 15

private const val HPKE_TAG_BYTES = 16

private const val INTENT_LABEL = "SDOC-ACCESS-INTENT-v1"

private const val MANIFEST_LENGTH_BYTES = 4

private const val REQUEST_SIGN_LABEL = "SDOC-ACCESS-REQUEST-SIGN-v1"

private const val SHARE_HPKE_INFO = "SDOC-SHARE-HPKE-v1"

private const val SHARE_SIGN_LABEL = "SDOC-SHARE-SIGN-v1"

private const val SHOWN_PREFIX_BYTES = 512

private const val UPLOAD_LABEL = "SDOC-UPLOAD-v1"

private const val X25519_PRIVATE_BYTES = 32
