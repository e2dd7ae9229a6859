/*
 * Maps raw protocol values and core identifiers to Spanish display labels without changing the
 * underlying data, and every function here is pure and stateless. Values outside the known
 * vocabulary pass through unchanged. Functions that look up a person ID fall back to shortId when
 * no entry matches.
 */
package org.veltetia.android

import org.veltetia.core.PersonEntry

/**
 * Renderiza IDs técnicos del core (communityId, caseId, deviceId, ...) como
 * etiquetas legibles SIN alterar el dato subyacente.
 */
object HeaderLabels {

    /**
     * With 8, a 12-character ID "abcdef123456" becomes "abcdef12…", while an 8-character ID is
     * returned whole with no ellipsis.
     */
    private const val SHORT_ID_CHARS = 8

    /** Prefijo corto para vista rápida; IDs cortos se devuelven completos. */
    fun shortId(id: String): String =
        if (id.length <= SHORT_ID_CHARS) id else id.take(SHORT_ID_CHARS) + "…"

    /** Vocabulario fijo del protocolo (`person.kind`). */
    fun kind(kind: String): String = when (kind) {
        "client" -> "Cliente"
        "lawyer" -> "Abogado"
        else -> kind
    }

    /**
     * Cabecera de la persona: prefiere el nombre de la identidad, si no el
     * nombre guardado (si no está en blanco), y si no la etiqueta del
     * dispositivo.
     */
    fun personLine(me: PersonEntry?, storedName: String?, deviceLabel: String): String {
        val fromIdentity = me?.displayName
        // The identity name wins even when it is blank, because only null is skipped here; the
        // blank check applies only to storedName.
        if (fromIdentity != null) return fromIdentity
        val fromEnvelope = storedName?.takeIf { it.isNotBlank() }
        if (fromEnvelope != null) return fromEnvelope
        return deviceLabel
    }

    /**
     * `<nombre> (<id abreviado>)` de una persona, resolviendo el ID contra la
     * identidad propia o la lista de personas. Si no se encuentra, degrada al
     * ID abreviado.
     */
    fun person(personId: String, me: PersonEntry?, people: List<PersonEntry>): String {
        // The own identity is checked first, so if people also holds the same personId, the entry
        // from me is the one used.
        val entry = me?.takeIf { it.personId == personId }
            ?: people.firstOrNull { it.personId == personId }
        // An unknown person yields only the shortened ID, with no name and no parentheses.
        if (entry == null) return shortId(personId)
        return "${entry.displayName} (${shortId(personId)})"
    }

    /**
     * A null state stays null so that deviceChip's listOfNotNull drops the state part entirely.
     */
    fun deviceState(state: String?): String? = when (state) {
        null -> null
        "active" -> "Activo"
        "provisioning" -> "En alta"
        "revoked" -> "Revocado"
        else -> state
    }

    /**
     * Etiqueta de un chip de dispositivo: `<label o id abreviado> · <estado>`.
     * Si falta el estado, queda solo la primera parte.
     */
    fun deviceChip(label: String, deviceId: String, state: String?): String {
        // Example: a blank label, deviceId "0123456789" and state "revoked" give "01234567… ·
        // Revocado", while a null state gives just "01234567…".
        val parts = listOfNotNull(
            label.ifBlank { shortId(deviceId) },
            deviceState(state),
        )
        return parts.joinToString(" · ")
    }

    /** Estado de un acceso/pedido (`pending`/`completed`/`expired`/
     *  `canceled`); vocabulario del protocolo. */
    fun requestState(state: String): String = when (state) {
        "pending" -> "Pendiente"
        "completed" -> "Completa"
        "expired" -> "Vencida"
        "canceled" -> "Cancelada"
        else -> state
    }

    /** Tipo de estado visual del pedido según su estado registrado. */
    fun requestKind(state: String): StatusKind = when (state) {
        "pending" -> StatusKind.PENDING
        "completed" -> StatusKind.VERIFIED
        else -> StatusKind.NEUTRAL
    }

    /** Etiqueta amigable de la decisión de una parte ("Sin parte" cuando no
     *  hay decisión de esa persona). */
    fun decision(decision: String?): String = when (decision) {
        // A missing decision gets its own label, unlike an unknown string, which is shown
        // verbatim.
        null -> "Sin parte"
        "contributed" -> "Autorizada"
        "pending" -> "Por responder"
        "declined" -> "Rechazada"
        else -> decision
    }

    /** Tipo de estado visual de la decisión de una parte. */
    fun decisionKind(decision: String?): StatusKind = when (decision) {
        "contributed" -> StatusKind.VERIFIED
        "pending" -> StatusKind.PENDING
        "declined" -> StatusKind.FAILED
        else -> StatusKind.NEUTRAL
    }

    /**
     * Resuelve el nombre legible de una persona. Si la identidad propia tiene
     * ese `personId`, usa su `displayName`; si no, busca en [people]. Si no hay
     * nombre, vuelve al ID abreviado.
     */
    fun name(
        personId: String,
        me: PersonEntry?,
        people: List<PersonEntry>,
    ): String {
        // This uses the same lookup order as person (me before people) but returns only the name,
        // without the ID suffix.
        return (me?.takeIf { it.personId == personId }
            ?: people.firstOrNull { it.personId == personId })?.displayName
            ?: shortId(personId)
    }
}
