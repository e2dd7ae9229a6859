/*
 * Runs the login exchange that gives SessionController its 15-minute lease. The device asks the
 * API for an SDLG challenge naming its person and device, signs it natively with its signing key
 * (the native side checks service, person, device, key id and validity window), and trades the
 * challenge and signature for a session that SessionLease.parse checks. Neither request carries
 * an Authorization header: the signature is the credential.
 */
package org.veltetia.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class LoginProtocol(
    private val config: ProfileConfig,
    private val handle: Long,
    private val http: ClientHttp,
    private val clock: ClientClock,
    private val cryptography: IdentityCryptography = JniIdentityCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    fun authenticate(): SessionLease {
        val request = buildJsonObject {
            put("person_id", config.personId)
            put("device_id", config.deviceId)
        }.toString().encodeToByteArray()
        val challenge = Encoding.base64(http.json("POST", "/auth/challenge", request).text("challenge"), CHALLENGE_BYTES)
        require(challenge.size == CHALLENGE_BYTES) { "Reto de sesión no válido." }
        val profile = cryptography.signingProfile(handle)
        val signature = trace.measure(
            TraceFlow.SESION, "Firmar el reto de sesión",
            IdentityTrace.scheme(profile), IdentityTrace.signatureStandard(profile),
            fields = { IdentityTrace.loginFields(challenge, it) }
        ) {
            cryptography.signLogin(handle, Encoding.hex(config.serviceId, 32), challenge, clock.seconds())
        }
        val body = buildJsonObject {
            put("challenge", Encoding.base64(challenge))
            put("signature", Encoding.base64(signature))
        }.toString().encodeToByteArray()
        val lease = SessionLease.parse(http.json("POST", "/auth/session", body), config, clock)
        trace.record(TraceFlow.SESION, "Abrir la sesión", "Token portador · 15 minutos") {
            IdentityTrace.sessionFields(lease)
        }
        return lease
    }
}

/** The SDLG record: "SDLG", version, purpose, service, challenge id, nonce, person, device, key id, created, expires. */
private const val CHALLENGE_BYTES = 166
