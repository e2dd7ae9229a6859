/*
 * Connects invitations to profiles. pinRoot downloads the CA's root DER and keeps it only if its
 * SHA3-256 equals the invitation's root. profileConfig repeats that check before building a
 * ProfileConfig. create takes the hash from an admin profile's stored DER, so the invitation it
 * issues passes the same check. Pin attempts and created invitations are written to a CryptoTrace.
 */
package org.veltetia.core

import java.security.MessageDigest

// Invitación — fijar raíz, crear configuración y emitir invitaciones.
object InvitationSetup {

    /**
     * Descarga la raíz de la CA y comprueba que coincide con la de la invitación.
     */
    fun pinRoot(invitation: Invitation, transport: HttpTransport, trace: CryptoTrace = CryptoTrace.shared): ByteArray {
        // Validation runs before the request, so the CA address is confirmed as an HTTPS root
        // before it is contacted.
        invitation.validate()
        // Timing starts before the request, so the recorded time includes the network round trip.
        val startNanos = System.nanoTime()

        // trimEnd evita una barra doble en la ruta conocida.
        val base = invitation.ca.trimEnd('/')
        // If this call throws there is no reply yet, so the finally below has nothing to clear.
        val reply = transport.requestLimited(
            method = "GET",
            url = "$base/api/v1/authorities",
            headers = emptyMap(),
            body = null,
            maximumResponseBytes = 64 * 1024
        )
        try {
            // Throwing here still runs the finally, so the body is zeroed on every exit path.
            if (reply.status !in 200..299) throw HttpFailure.from(reply)

            val der = try {
                Encoding.base64(reply.json().text("root_der"), 4096)
            } catch (_: Exception) {
                // Any failure while reading root_der becomes this one message, whether the field
                // is missing or the base64 is bad.
                throw ClientProblem("La CA no entregó una raíz válida.")
            }
            // An empty DER is refused without hashing.
            val verified = der.isNotEmpty() && trustedRoot(der, invitation)

            // The result is traced before the mismatch is thrown, so a failed pin is recorded as
            // FAILED.
            recordPin(
                trace = trace,
                invitation = invitation,
                der = der,
                pinned = verified,
                micros = (System.nanoTime() - startNanos) / 1_000
            )

            if (!verified) throw ClientProblem("La raíz de la CA no coincide con la invitación.")
            return der
        } finally {
            // La respuesta no se conserva en memoria.
            reply.body.fill(0)
        }
    }

    /**
     * Writes one trace entry per pin attempt, with both hashes side by side and the downloaded
     * DER.
     */
    private fun recordPin(
        trace: CryptoTrace,
        invitation: Invitation,
        der: ByteArray,
        pinned: Boolean,
        micros: Long
    ) {
        val status = if (pinned) TraceStatus.DONE else TraceStatus.FAILED
        trace.record(
            TraceFlow.INVITACION,
            "Fijar la raíz",
            "SHA3-256 · comparación en tiempo constante",
            "RFC 5280 §6.1.1 · FIPS 202",
            status,
            micros
        ) {
            listOf(
                TraceField.Check("Coinciden", pinned, "MessageDigest.isEqual"),
                TraceField.Text("Huella", invitation.fingerprint()),
                TraceField.Digest("SHA3-256 de la raíz", "SHA3-256", EnvelopeSignatures.sha3(der)),
                TraceField.Digest("Raíz de la invitación", "SHA3-256", invitationRoot(invitation)),
                TraceField.Bytes("Raíz descargada (DER)", der)
            )
        }
    }

    /**
     * Configuración del perfil a partir de la invitación y la raíz fijada. El nombre del dispositivo
     * se mide en puntos Unicode, no en unidades UTF-16.
     */
    fun profileConfig(
        invitation: Invitation,
        rootDer: ByteArray,
        deviceId: String,
        deviceClass: String,
        label: String
    ): ProfileConfig {
        invitation.validate()

        // La raíz debe coincidir con la de la invitación.
        if (!(rootDer.isNotEmpty() && trustedRoot(rootDer, invitation))) {
            // The check runs again here so that a DER that did not come from pinRoot cannot be
            // paired with this invitation.
            throw ClientProblem("La raíz de la CA no coincide con la invitación.")
        }

        val name = label.trim()
        // Counts code points, so an emoji stored as a surrogate pair counts as 1 toward the 80.
        // The trim runs first, so a label of only spaces fails.
        if (name.codePointCount(0, name.length) !in 1..InvitationCodec.NAME_MAX_CODE_POINTS) {
            throw ClientProblem("El nombre del dispositivo debe tener de 1 a 80 caracteres.")
        }
        return ProfileConfig(
            apiUrl = invitation.api,
            caUrl = invitation.ca,
            rootDer = Encoding.base64(rootDer),
            serviceId = invitation.service,
            personId = invitation.person,
            deviceId = deviceId,
            deviceClass = deviceClass,
            label = name,
            signatureScheme = invitation.scheme
        ).also { it.validate() }
    }

    /**
     * Crea una invitación con el servicio y la raíz del perfil de administración.
     */
    fun create(
        admin: ProfileConfig,
        personId: String,
        scheme: Int,
        name: String?,
        trace: CryptoTrace = CryptoTrace.shared
    ): Invitation {
        // The stored base64 is decoded with a 4096 bound, and a value that is unreadable or empty
        // is reported as a missing root.
        val rootDer = try {
            Encoding.base64(admin.rootDer, 4096)
        } catch (_: IllegalArgumentException) {
            // Si no se puede leer, se trata como configuración incompleta.
            throw ClientProblem("Falta la raíz confiable.")
        }
        if (rootDer.isEmpty()) throw ClientProblem("Falta la raíz confiable.")
        // root is the hex SHA3-256 of the admin's DER, the same value trustedRoot compares, so
        // joining with this invitation pins exactly that DER. displayName shortens an overlong
        // name and drops a blank one instead of letting validate fail.
        val invitation = Invitation(
            api = admin.apiUrl,
            ca = admin.caUrl,
            service = admin.serviceId,
            person = personId,
            scheme = scheme,
            root = Encoding.hex(EnvelopeSignatures.sha3(rootDer)),
            name = InvitationCodec.displayName(name)
        )
        // The person id, scheme and admin fields can still fail here, and the trace below is
        // written only for valid invitations.
        invitation.validate()

        trace.record(
            flow = TraceFlow.INVITACION,
            title = "Crear la invitación",
            primitive = "SHA3-256",
            standard = "FIPS 202"
        ) {
            listOf(
                TraceField.Bytes("Raíz confiable (DER)", rootDer),
                TraceField.Digest("Raíz de la invitación", "SHA3-256", invitationRoot(invitation)),
                TraceField.Text("Esquema de firma", SignatureProfiles.label(scheme)),
                TraceField.Text("Huella", invitation.fingerprint())
            )
        }
        return invitation
    }

    /** Crea la invitación con los datos de una persona registrada. */
    fun create(
        admin: ProfileConfig,
        person: RegisteredPerson,
        trace: CryptoTrace = CryptoTrace.shared
    ): Invitation = create(
        admin = admin,
        personId = person.personId,
        scheme = person.signatureScheme,
        name = person.displayName,
        trace = trace
    )

    /** Raíz de la invitación como bytes. */
    private fun invitationRoot(invitation: Invitation): ByteArray =
        Encoding.hex(invitation.root, 32)

    /** Compara en tiempo constante el SHA3-256 del DER con la raíz de la invitación. */
    private fun trustedRoot(rootDer: ByteArray, invitation: Invitation): Boolean =
        MessageDigest.isEqual(
            EnvelopeSignatures.sha3(rootDer),
            Encoding.hex(invitation.root, 32)
        )
}
