/*
 * Runs a device enrollment against the server and keeps its progress in the client state read
 * through current and written through save. enroll builds a draft the first time it runs. The
 * draft holds the public keys and a random capability secret, which is stored only in locally
 * protected form. enroll then PUTs the request and reads the result back. read answers a ready
 * challenge with a proof POST, and once the server reports active or provisioning it verifies and
 * stores the certificates. Each step saves before the next one, so a failed call can be retried
 * with the same identifiers.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class EnrollmentWorkflow(
    private val config: ProfileConfig,
    private val handle: Long,
    private val http: ClientHttp,
    private val clock: ClientClock,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val verifier: CertificateVerifier,
    private val cryptography: IdentityCryptography = JniIdentityCryptography,
    private val entropy: ClientEntropy = SecureClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * Holds the enrollment id for which poll has already tried an automatic proof, so polling
     * starts a proof on its own at most once per id for this instance.
     */
    private var automaticProof: String? = null
    /**
     * Every protectLocal and unprotectLocal call is bound to this value, together with the
     * enrollment id and a purpose.
     */
    private val service = Encoding.hex(config.serviceId, 32)

    fun enroll() {
        // An existing draft is reused rather than rebuilt, so a repeated enroll resends the same
        // request body, capability and createAction.
        if (current().certificates != null) throw IllegalStateException("El dispositivo ya tiene certificados.")
        if (current().enrollment == null) createDraft()
        var enrollment = checkNotNull(current().enrollment)
        val body = enrollment.requestJson.encodeToByteArray()
        try {
            trace.measure(
                TraceFlow.ALTA, "Solicitar alta", "Credencial portadora · SHA3-256",
                "FIPS 202",
                fields = { IdentityTrace.requestFields(enrollment.id, enrollment.requestJson) }
            ) {
                authorized(enrollment) { http.json("PUT", path(enrollment), body, it, enrollment.createAction) }
            }
        } finally {
            // The request bytes are zeroed even if the traced call or the HTTP request throws.
            body.fill(0)
        }
        // A null state means the draft has never been confirmed, or it was reset after a rejected
        // credential. pending_approval is saved before refresh reads the real state.
        if (enrollment.state == null) {
            enrollment = enrollment.copy(state = "pending_approval")
            save(current().copy(enrollment = enrollment))
        }
        current().enrollment?.state?.let { state ->
            trace.record(
                TraceFlow.ALTA, "Esperar la aprobación", "Decisión firmada", null,
                TraceStatus.WAITING, null
            ) { listOf(TraceField.Text("Estado", EnrollmentLabels.state(state))) }
        }
        refresh()
    }

    /**
     * Takes the signing key from public[1] and the receiving key from public[2]. The 32 random
     * bytes are saved only as ciphertext under CAPABILITY_PURPOSE, and the plaintext is zeroed on
     * every path.
     */
    private fun createDraft() {
        val public = cryptography.identityPublic(handle)
        val enrollmentId = entropy.action()
        val secret = entropy.bytes(32)
        try {
            val enrollmentRequest = buildJsonObject {
                put("person_id", config.personId)
                put("device_id", config.deviceId)
                put("device_class", config.deviceClass)
                put("label", config.label)
                put("purpose", config.enrollmentPurpose)
                config.replacesDeviceId?.let { put("replaces_device_id", it) }
                put("signing_public_key_spki", Encoding.base64(public[1]))
                put("receiving_public_key", Encoding.base64(public[2]))
            }
            val capability = cryptography.protectLocal(handle, service, Encoding.hex(enrollmentId, 16), CAPABILITY_PURPOSE, secret)
            save(current().copy(enrollment = EnrollmentDraft(
                id = enrollmentId,
                capabilityCiphertext = Encoding.base64(capability),
                requestJson = enrollmentRequest.toString(),
                createAction = entropy.action()
            )))
        } finally { secret.fill(0) }
    }

    fun refresh() = read(false)
    /**
     * poll reads only when the server state is known, not final and no certificates exist yet. It
     * passes automatic=true, which lets autoProof decide whether to answer a challenge.
     */
    fun poll() {
        val enrollment = current().enrollment ?: return
        if (enrollment.state != null && enrollment.state !in FINAL_STATES && current().certificates == null) read(true)
    }

    private fun read(automatic: Boolean) {
        val enrollment = current().enrollment ?: throw IllegalStateException("Primero registre el dispositivo.")
        val response = try {
            authorized(enrollment) { http.json("GET", path(enrollment), null, it, null) }
        } catch (error: HttpFailure) {
            // A 401 credential_invalid while the draft is pending and has no proof clears the
            // state and returns. The next enroll then PUTs the same draft again instead of
            // failing.
            if (error.status == 401 && error.code == "credential_invalid" &&
                enrollment.state == "pending_approval" && enrollment.proofAction == null
            ) {
                save(current().copy(enrollment = enrollment.copy(state = null))); return
            }
            throw error
        }.also { validateResponse(enrollment, it) }
        save(current().copy(enrollment = enrollment.copy(state = response.text("state"))))
        // refresh proves on every challenge_ready, but poll proves only if autoProof allows it.
        // The proof response is checked against the draft as it stands after prove saves.
        val complete = if (response.text("state") == "challenge_ready" && (!automatic || autoProof(response))) {
            prove(response).also { validateResponse(checkNotNull(current().enrollment), it) }
        } else response
        val updatedDraft = checkNotNull(current().enrollment).copy(state = complete.text("state"))
        // Certificates are validated before the save. A failed check therefore leaves the state
        // without certificates, and the stored proof fields are cleared only on success.
        if (updatedDraft.state in listOf("active", "provisioning")) {
            val envelopes = complete.objectAt("certificates")
            val certificates = StoredCertificates(
                envelopes.text("signing_certificate_der"),
                envelopes.text("receiving_certificate_der")
            )
            verifier.validate(certificates, TraceFlow.ALTA)
            save(current().copy(
                enrollment = updatedDraft.copy(proofAction = null, proofCiphertext = null),
                certificates = certificates
            ))
        } else save(current().copy(enrollment = updatedDraft))
    }

    /**
     * Returns false if the challenge has expired, a proof is already prepared or this id was
     * already tried. For example, expires_at 1000 with clock 1000 gives false. Otherwise it
     * records the id and allows one attempt.
     */
    private fun autoProof(response: JsonObject): Boolean {
        val enrollment = checkNotNull(current().enrollment)
        if (response.objectAt("challenge").number("expires_at") <= clock.seconds() ||
            enrollment.proofAction != null || automaticProof == enrollment.id
        ) return false
        automaticProof = enrollment.id
        return true
    }

    private fun prove(response: JsonObject): JsonObject {
        var enrollment = checkNotNull(current().enrollment)
        // The proof is computed only once. It is saved encrypted under PROOF_PURPOSE with a new
        // proofAction, so a retry after a network failure resends the same payload and action.
        if (enrollment.proofCiphertext == null) {
            val challenge = response.objectAt("challenge")
            // The expiry check is repeated here because refresh reaches prove without autoProof.
            if (challenge.number("expires_at") <= clock.seconds()) throw IllegalArgumentException("Reto de alta vencido.")
            val identifier = Encoding.hex(enrollment.id, 16)
            val transcript = Encoding.base64(challenge.text("transcript"), SignatureProfiles.ENROLLMENT_TRANSCRIPT_MAX_BYTES)
            val encapsulation = Encoding.base64(challenge.text("encapsulated_key"), 32)
            val enrollmentSecret = Encoding.base64(challenge.text("ciphertext"), 48)
            fun produceProof() = cryptography.enrollmentProof(
                handle, service, identifier, transcript, encapsulation, enrollmentSecret, clock.seconds()
            )
            // The same produceProof call runs with or without tracing. Only the measurement
            // wrapper depends on trace.enabled.
            val result = if (trace.enabled.value) trace.measure(
                TraceFlow.ALTA, "Responder el reto",
                "HPKE base · DHKEM(X25519, HKDF-SHA256) · HKDF-SHA256 · AES-256-GCM · ${IdentityTrace.scheme(cryptography.signingProfile(handle))}",
                "RFC 9180 §5.1 · RFC 4211 §4.1 y §4.3",
                fields = { IdentityTrace.proofFields(transcript, encapsulation, enrollmentSecret, it) }
            ) { produceProof() } else produceProof()
            try {
                val payload = buildJsonObject {
                    // result[0] is sent as challenge_secret and result[1] as the signature. Every
                    // array in result is zeroed afterwards, whether protectLocal succeeds or not.
                    put("challenge_secret", Encoding.base64(result[0]))
                    put("signature", Encoding.base64(result[1]))
                }.toString().encodeToByteArray()
                try {
                    val protected = cryptography.protectLocal(handle, service, Encoding.hex(enrollment.id, 16), PROOF_PURPOSE, payload)
                    enrollment = enrollment.copy(
                        proofAction = entropy.action(),
                        proofCiphertext = Encoding.base64(protected)
                    )
                    save(current().copy(enrollment = enrollment))
                } finally { payload.fill(0) }
            } finally { result.forEach { it.fill(0) } }
        }
        // On a retry this is the only source of the payload, because the plaintext was zeroed when
        // it was first produced.
        val payload = cryptography.unprotectLocal(
            handle, service, Encoding.hex(enrollment.id, 16), PROOF_PURPOSE,
            Encoding.base64(checkNotNull(enrollment.proofCiphertext), 4144)
        )
        try {
            return authorized(enrollment) { http.json("POST", path(enrollment) + "/proof", payload, it, checkNotNull(enrollment.proofAction)) }
        } finally { payload.fill(0) }
    }

    /**
     * Decrypts the capability secret and requires exactly 32 bytes. It hands call the header value
     * "Enrollment <base64 secret>" and zeroes the secret even if the call throws.
     */
    private fun <T> authorized(enrollment: EnrollmentDraft, call: (String) -> T): T {
        val secret = cryptography.unprotectLocal(
            handle, service, Encoding.hex(enrollment.id, 16), CAPABILITY_PURPOSE,
            Encoding.base64(enrollment.capabilityCiphertext, 80)
        )
        try {
            require(secret.size == 32)
            return call("Enrollment ${Encoding.base64(secret)}")
        } finally { secret.fill(0) }
    }

    private fun validateResponse(enrollment: EnrollmentDraft, response: JsonObject) {
        // Each require throws IllegalArgumentException. The echoed request must equal the locally
        // stored request JSON as a parsed element, so key order does not matter.
        require(response.text("enrollment_id") == enrollment.id)
        require(response.objectAt("request") == ProfileJson.json.parseToJsonElement(enrollment.requestJson)) { "La inscripción recibida no coincide con las claves y datos locales." }
        require(response.text("state") in setOf(
            "pending_approval", "issuing_challenge", "challenge_ready", "issuing_certificates",
            "awaiting_recovery", "provisioning", "active", "rejected", "expired", "blocked", "canceled"
        ))
    }
    private fun path(enrollment: EnrollmentDraft): String {
        Encoding.hex(enrollment.id, 16)
        return "/enrollments/${enrollment.id}"
    }
}

/**
 * The two purposes keep the capability and proof ciphertexts apart, even though both use the same
 * handle, service and enrollment id.
 */
private const val CAPABILITY_PURPOSE = 1
private const val PROOF_PURPOSE = 2
/**
 * poll stops reading once the saved state is one of these.
 */
val FINAL_STATES = setOf("rejected", "expired", "blocked", "canceled")
