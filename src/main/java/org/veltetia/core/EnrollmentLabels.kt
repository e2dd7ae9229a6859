/*
 * Maps enrollment state, kind, device class and purpose codes to Spanish display labels. Each
 * function is a pure lookup that returns any unrecognized code unchanged.
 */
package org.veltetia.core

object EnrollmentLabels {
    /**
     * Several codes share a label: challenge_ready, approved, issuing_certificates and
     * issuing_challenge all read Aprobada, while completed and active both read Activa.
     */
    fun state(state: String): String = when (state) {
        "challenge_ready", "approved", "issuing_certificates" -> "Aprobada"
        "pending_approval" -> "Por aprobar"
        "completed" -> "Activa"
        "rejected" -> "Rechazada"
        "canceled" -> "Cancelada"
        "blocked" -> "Bloqueada"
        "expired" -> "Vencida"
        "issuing_challenge" -> "Aprobada"
        "awaiting_recovery" -> "Espera recuperación"
        "provisioning" -> "En alta"
        "active" -> "Activa"
        else -> state
    }

    fun kind(kind: String): String = when (kind) {
        "lawyer" -> "Abogado"
        "client" -> "Cliente"
        else -> kind
    }

    fun deviceClass(deviceClass: String): String = when (deviceClass) {
        "android" -> "Android"
        "desktop" -> "Escritorio"
        else -> deviceClass
    }

    /**
     * An unlisted purpose such as "migrate" falls through and is shown exactly as given.
     */
    fun purpose(purpose: String): String = when (purpose) {
        "initial" -> "Primer equipo"
        "replace" -> "Sustituye a otro equipo"
        "recover" -> "Recuperación tras pérdida"
        "link" -> "Equipo adicional"
        else -> purpose
    }
}
