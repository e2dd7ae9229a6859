/*
 * Decides which status messages are worth showing. Text is trimmed first, then dropped (null) if
 * it is empty, exactly matches a known routine confirmation, or begins with a routine prefix.
 * Anything else comes back trimmed. SESSION_EXPIRED is public so callers emit the very string this
 * filter suppresses.
 */
package org.veltetia.android

internal object RoutineMessages {
    const val SESSION_EXPIRED = "La sesión de 15 minutos venció. Inicie sesión nuevamente."

    private val routine = setOf(
        "Solicitudes autorizadas actualizadas.",
        "Casos autorizados actualizados.",
        "Casos y personas actualizados.",
        "Persona registrada.",
        "Almacén desbloqueado. Puede registrar el dispositivo o iniciar sesión.",
        "Consulte sus dispositivos, entregas y respaldos.",
        "Solicitud guardada. Comparta el ID con quien autoriza el alta y consulte su estado.",
        "Nueva solicitud guardada con las mismas claves. Requiere una nueva aprobación.",
        SESSION_EXPIRED
    )

    private val routinePrefixes = listOf(
        "Dispositivos actualizados.",
        "Estado de alta:"
    )

    fun visible(message: String): String? {
        val text = message.trim()
        if (text.isEmpty() || text in routine) return null
        // Prefix match, so "Estado de alta: aprobada" is suppressed whatever follows the colon.
        if (routinePrefixes.any { text.startsWith(it) }) return null
        return text
    }
}
