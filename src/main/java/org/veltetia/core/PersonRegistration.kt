/*
 * Registers a client or lawyer through an admin-only POST to /people and publishes the result into
 * the shared view through update. register trims and validates input, sends a JSON body tagged
 * with an action identifier, and accepts only a response that echoes the same person id and
 * scheme. An unconfirmed attempt stays in pending until success or clear; the other methods only
 * change which registration is hidden.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class PersonRegistration(
    private val repository: RecoveryRepository,
    private val view: () -> RecoveryView,
    private val update: (((RecoveryView) -> RecoveryView) -> Unit),
) {
    /**
     * The last attempt not yet confirmed by the API, kept across calls to register.
     */
    private var pending: PendingPerson? = null

    fun register(displayName: String, kind: String, verified: Boolean, signatureScheme: Int) {
        if (!view().isAdmin) throw IllegalArgumentException("Sólo un administrador registra personas.")
        val trimmed = displayName.trim()
        // Counts code points rather than UTF-16 units, so 120 emoji pass even though their string
        // length is 240.
        require(trimmed.codePointCount(0, trimmed.length) in 1..120) { "El nombre debe tener de 1 a 120 caracteres." }
        require(kind == "client" || kind == "lawyer") { "Tipo de persona no válido." }
        require(SignatureProfiles.valid(signatureScheme)) { "Esquema de firma desconocido." }
        val input = PersonInput(trimmed, kind, verified, signatureScheme)
        // A retry with the same input reuses the identifiers of the earlier attempt.
        val cached = pending?.takeIf { it.input == input } ?: PendingPerson(
            input = input,
            personId = repository.entropy.action(),
            action = repository.entropy.action(),
        )
        pending = cached
        val body = buildJsonObject {
            put("person_id", cached.personId)
            put("display_name", trimmed)
            put("kind", kind)
            put("verified", verified)
            put("signature_scheme", signatureScheme)
        }.toString().encodeToByteArray()
        val response = repository.http.json("POST", "/people", body, cached.action)
        val acceptedId = (response["person_id"] as? JsonPrimitive)?.contentOrNull
        val acceptedScheme = (response["signature_scheme"] as? JsonPrimitive)?.longOrNull
        require(acceptedId == cached.personId && acceptedScheme == signatureScheme.toLong()) {
            "La API no confirmó el registro con este esquema de firma."
        }
        // Cleared only after confirmation; any exception thrown earlier leaves the attempt cached.
        pending = null
        val output = RegisteredPerson(cached.personId, trimmed, kind, signatureScheme)
        update { it.copy(registeredPerson = output, message = "Persona registrada.") }
    }

    fun hidePrevious() {
        // With no registered person it keeps the current hidden id instead of resetting it to
        // null.
        update { it.copy(hiddenRegistration = it.registeredPerson?.personId ?: it.hiddenRegistration) }
    }

    fun dismiss(personId: String) {
        update { it.copy(hiddenRegistration = personId) }
    }

    fun clear() {
        pending = null
    }
}
