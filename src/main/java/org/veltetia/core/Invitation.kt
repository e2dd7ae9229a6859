/*
 * Holds a signup invitation's fields. validate checks the URLs, hex lengths, scheme and optional
 * name in that order, throwing a ClientProblem at the first failure. fingerprint derives a short
 * code from root for comparing out of band.
 */
package org.veltetia.core

// Invitación — la única confianza inicial del cliente.
data class Invitation(
    /** Raíz HTTPS del servicio. */
    val api: String,
    /** Raíz HTTPS de la autoridad. */
    val ca: String,
    /** service_id, 32 bytes en hex. */
    val service: String,
    /** person_id, 16 bytes en hex. */
    val person: String,
    /** Esquema de firma; debe ser uno de los conocidos por `SignatureProfiles`. */
    val scheme: Int,
    /** SHA3-256 del DER de la CA raíz, 32 bytes en hex. */
    val root: String,
    /** Nombre a mostrar; opcional. */
    val name: String? = null
) {
    /** Valida esta invitación antes de usarla. */
    fun validate() {
        if (!(httpsRoot(api) && httpsRoot(ca))) throw ClientProblem(HTTPS_ROOT_MESSAGE)
        // Lengths are in bytes, so service and root need 64 hex digits and person needs 32.
        if (!(service.validHex(32) && person.validHex(16) && root.validHex(32))) throw ClientProblem("Identificador no válido en la invitación.")
        if (!SignatureProfiles.valid(scheme)) throw ClientProblem("Esquema de firma desconocido.")
        // A null name is accepted, and only a name that is given is checked.
        name?.let { if (!InvitationCodec.validName(it)) throw ClientProblem("Nombre no válido en la invitación.") }
    }

    /**
     * Huella para comparar por teléfono o pantalla: los primeros 8 bytes de la raíz.
     */
    fun fingerprint(): String = InvitationCodec.fingerprint(root)
}

/*
 * Lets callers test hex length without handling exceptions, because an IllegalArgumentException
 * from Encoding.hex becomes false.
 */
/** Indica si el texto es hex válido de `expectedBytes` bytes. */
internal fun String.validHex(expectedBytes: Int): Boolean = try {
    Encoding.hex(this, expectedBytes)
    true
} catch (_: IllegalArgumentException) {
    false
}
