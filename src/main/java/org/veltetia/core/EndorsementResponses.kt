/*
 * Builds endorsement request paths and bodies, and checks server JSON and binary SDEN endorsements
 * against the expected document and version. Listing parsing sends each admitted endorsement
 * through endorsement, which decodes and validates the SDEN bytes and then compares their
 * fixed-offset fields with the JSON fields. Every check uses require, so any mismatch throws
 * IllegalArgumentException and no partial result is returned. The HTTP failure helpers sort
 * reconciliation errors by status and error code.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Respuestas del servidor a la firma de conformidad. */
object EndorsementResponses {
    fun path(documentId: String, version: Long): String =
        "/documents/$documentId/versions/$version/endorsements"

    /**
     * Maps the JSON role text to the numeric value stored in SDEN; only "client" and "lawyer" are
     * accepted.
     */
    fun role(name: String): Int = when (name) {
        "client" -> EndorsementRoles.CLIENT
        "lawyer" -> EndorsementRoles.LAWYER
        else -> throw IllegalArgumentException("Rol de firma desconocido.")
    }

    /** { "signed_endorsement": base64 } */
    fun body(signedEndorsement: String): ByteArray = buildJsonObject {
        put("signed_endorsement", signedEndorsement)
    }.toString().encodeToByteArray()

    /** sharing_mode, firmantes requeridos y firmas ya admitidas. */
    fun list(json: JsonObject, documentId: String, version: Long): EndorsementListing {
        // The listing must describe exactly the requested document id and version, or it is
        // rejected.
        require(json.id("document_id") == documentId && json.revision("version") == version)
        val mode = json.text("sharing_mode")
        require(mode == "joint" || mode == "direct")
        val required = json.items("required").map {
            // signature_profile is optional for required signers; when present it must parse as an
            // Int and pass SignatureProfiles.valid, otherwise this throws.
            val profile = it.optionalText("signature_profile")?.toInt()
            profile?.let { number -> require(SignatureProfiles.valid(number)) }
            RequiredSigner(it.id("person_id"), role(it.text("role")), displayName(it), profile)
        }
        // Allows at most two required signers and two endorsements, each with distinct person ids;
        // a duplicate person id throws.
        require(required.size <= 2 && required.map { it.personId }.distinct().size == required.size)
        val endorsed = json.items("endorsed").map { endorsement(it, documentId, version) }
        require(endorsed.size <= 2 && endorsed.map { it.personId }.distinct().size == endorsed.size)
        return EndorsementListing(mode, required, endorsed)
    }

    fun endorsement(json: JsonObject, documentId: String, version: Long): AdmittedEndorsement {
        // SDEN is decoded and validated before any field is read from it, so the later offset
        // reads stay within the checked length.
        val sden = decode(json.text("signed_endorsement"))
        val endorsement = AdmittedEndorsement(
            personId = json.id("person_id"), deviceId = json.id("device_id"),
            role = role(json.text("role")), profile = json.number("signature_profile").toInt(),
            serverTime = json.number("server_time"),
            sden = sden,
            signingCertificate = Encoding.base64(json.text("signing_certificate_der"), CERTIFICATE_MAX_BYTES),
            displayName = displayName(json)
        )
        // server_time must be positive, and the certificate must decode to between 1 and 4096
        // bytes.
        require(endorsement.serverTime > 0 && endorsement.signingCertificate.isNotEmpty())
        // The JSON must match the signed bytes: document id is bytes 15 to 30, version starts at
        // 31, person id is bytes 121 to 136, device id is 137 to 152, role is byte 185 and profile
        // is byte 13.
        require(documentId(sden) == documentId && version(sden) == version)
        require(Encoding.hex(sden.copyOfRange(PERSON_OFFSET, DEVICE_OFFSET)) == endorsement.personId)
        // El id de dispositivo ocupa 16 bytes, como el de persona.
        require(Encoding.hex(sden.copyOfRange(DEVICE_OFFSET, DEVICE_OFFSET + 16)) == endorsement.deviceId)
        require(sden[ROLE_OFFSET].toInt() == endorsement.role && profile(sden) == endorsement.profile)
        return endorsement
    }

    private fun displayName(json: JsonObject): String? =
        json.optionalText("display_name")?.trim()?.also {
            // Whitespace is trimmed first, and the 200 limit counts code points, so a surrogate
            // pair counts once; a name that is empty after trimming becomes null.
            require(it.codePointCount(0, it.length) <= DISPLAY_NAME_MAX)
        }?.takeIf { it.isNotEmpty() }

    /** El upload publicado devuelve el mismo acto (id de upload, dispositivo, documento, versión). */
    fun publishedUpload(receipt: JsonObject, uploadId: String, deviceId: String, entry: PendingEndorsement) {
        // The receipt's upload id and device id must equal the arguments, and its document and
        // version must equal the pending entry.
        require(receipt.id("upload_id") == uploadId && receipt.id("device_id") == deviceId)
        require(DocumentContexts.document(receipt.objectAt("document")).id == entry.documentId)
        val version = receipt.objectAt("version")
        require(version.id("document_id") == entry.documentId)
        require(version.revision("version") == entry.version)
    }

    /** Bytes SDEN desde base64 URL sin relleno, ya validados. */
    fun decode(text: String): ByteArray = validate(
        Encoding.base64(text, RSA_PSS_BYTES)
    )

    /** Valida el envelope binario mínimo sin parsear ASN.1/COSE. */
    fun validate(sden: ByteArray): ByteArray {
        // The 228-byte minimum is checked first, so reading the magic, profile and mode at indices
        // 0 to 14 cannot go out of range.
        require(sden.size >= ECDSA_MIN_BYTES) { "Firma de conformidad no válida." }
        for (i in ENDORSEMENT_MAGIC.indices) {
            require(sden[i] == ENDORSEMENT_MAGIC[i]) { "Firma de conformidad no válida." }
        }
        require(sden[MODE_OFFSET].toInt() == 1 || sden[MODE_OFFSET].toInt() == 2)
        val profile = profile(sden)
        // Perfil 1: ECDSA de longitud variable; perfil 2: RSA-PSS de longitud fija.
        require(
            when (profile) {
                // For example, a profile-1 envelope of 250 bytes passes, while a profile-2
                // envelope must be exactly 605 bytes; any other profile byte fails.
                SignatureProfiles.ECDSA_SECP256K1 -> sden.size in ECDSA_MIN_BYTES..ECDSA_MAX_BYTES
                SignatureProfiles.RSA_PSS_3072 -> sden.size == RSA_PSS_BYTES
                else -> false
            }
        ) { "Firma de conformidad no válida." }
        return sden
    }

    /**
     * These accessors read fixed offsets without checking length, so they expect bytes that have
     * already passed validate.
     */
    fun profile(sden: ByteArray): Int = sden[PROFILE_OFFSET].toInt()
    fun sharingMode(sden: ByteArray): String = SharingModes.name(sden[MODE_OFFSET].toInt())
    fun role(sden: ByteArray): Int = sden[ROLE_OFFSET].toInt()
    fun documentId(sden: ByteArray): String = Encoding.hex(sden.copyOfRange(DOCUMENT_OFFSET, VERSION_OFFSET))

    fun version(sden: ByteArray): Long = Encoding.int64(sden, VERSION_OFFSET)

    fun person(sden: ByteArray): String = Encoding.hex(sden.copyOfRange(PERSON_OFFSET, DEVICE_OFFSET))

    /**
     * The commit is the 32 bytes at offsets 187 through 218, inside the 228-byte minimum.
     */
    fun commit(sden: ByteArray): ByteArray = sden.copyOfRange(COMMIT_OFFSET, COMMIT_OFFSET + COMMIT_BYTES)

    /** Rechazo definitivo de una reconciliación: la firma ya no puede confirmarse. */
    fun finalRejection(failure: HttpFailure): String? = when {
        // Only these three cases return a message; null means the failure is not a final
        // rejection.
        failure.status == 404 -> "La versión no existe o ya no está disponible; se descartó la firma pendiente."
        failure.status == 403 && failure.code == "signer_not_required" ->
            "Usted no es firmante requerido de esta versión; se descartó la firma pendiente."
        failure.status == 409 && failure.code == "version_not_current" ->
            "La versión fue retirada o está retenida; ya no admite firmas."
        else -> null
    }

    /** El servidor rechaza la firma porque su `commit` no coincide. */
    fun divergence(failure: HttpFailure): Boolean =
        failure.status == 409 && failure.code == "commit_mismatch"

    /** El servidor no pudo verificar la firma. */
    fun unverified(failure: HttpFailure): Boolean =
        failure.status == 422
}

private const val CERTIFICATE_MAX_BYTES = 4096
private const val DISPLAY_NAME_MAX = 200
private const val DOCUMENT_OFFSET = 15
private const val ECDSA_MAX_BYTES = 292
private const val ECDSA_MIN_BYTES = 228
private const val MODE_OFFSET = 14
private const val PERSON_OFFSET = 121
private const val RSA_PSS_BYTES = 605
private const val VERSION_OFFSET = 31
private val ENDORSEMENT_MAGIC = byteArrayOf(83, 68, 69, 78, 1, 6, 0, 0, 32, 0, 1, 0, 2)
