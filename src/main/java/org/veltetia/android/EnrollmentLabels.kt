package org.veltetia.android

/**
 * Etiquetas en español y color de estado para los enrolamientos: convierten el
 * estado y el propósito internos en algo legible para el usuario.
 */
object EnrollmentLabels {
    /** Etiqueta y tono del estado del enrolamiento; un estado desconocido se muestra tal cual. */
    fun state(state: String): Pair<String, StatusKind> = when (state) {
        "active", "completed" -> "Activa" to StatusKind.VERIFIED
        "expired" -> "Vencida" to StatusKind.NEUTRAL
        "rejected" -> "Rechazada" to StatusKind.FAILED
        "canceled" -> "Cancelada" to StatusKind.NEUTRAL
        "blocked" -> "Bloqueada" to StatusKind.FAILED
        "issuing_challenge" -> "Aprobada" to StatusKind.VERIFIED
        "provisioning" -> "En alta" to StatusKind.PENDING
        "pending_approval" -> "Por aprobar" to StatusKind.PENDING
        "issuing_certificates" -> "Aprobada" to StatusKind.VERIFIED
        "approved" -> "Aprobada" to StatusKind.VERIFIED
        "challenge_ready" -> "Aprobada" to StatusKind.VERIFIED
        "awaiting_recovery" -> "Espera recuperación" to StatusKind.PENDING
        else -> state to StatusKind.NEUTRAL
    }

    /** El propósito del enrolamiento en español natural. */
    fun purpose(purpose: String): String = when (purpose) {
        "initial" -> "Primer equipo"
        "replace" -> "Sustituye a otro equipo"
        "link" -> "Equipo adicional"
        "recover" -> "Recuperación tras pérdida"
        else -> purpose
    }
}
