/*
 * Maps a request's intent string to the text shown when confirming a contribution. Only "rotate"
 * counts as rotation. "open" yields no purpose line, and any other intent is echoed back as
 * unrecognized, while its title and effect fall back to the ordinary-opening wording.
 */
package org.veltetia.android

/**
 * Etiquetas de las solicitudes de apertura. «open» nunca se muestra como propósito; sólo la
 * rotación lleva una razón visible.
 */
object RequestLabels {

    /**
     * Appended to both effect texts, so every confirmation states that the authorization is final.
     */
    private const val FINAL = "La autorización no se puede retirar."

    /**
     * Exact, case-sensitive match: "Rotate" gets the ordinary-opening title and effect, while
     * purpose reports it as unrecognized.
     */
    fun isRotation(intent: String): Boolean = intent == "rotate"

    /** Propósito legible; null cuando la solicitud es la lectura ordinaria y no hay que mostrarlo. */
    fun purpose(intent: String): String? = when (intent) {
        "open" -> null
        "rotate" -> "Para rotar el reparto"
        else -> "Propósito no reconocido: $intent"
    }

    /** Título de la confirmación, según el propósito. */
    fun contributionTitle(intent: String): String =
        if (isRotation(intent)) "Autorizar apertura para rotar" else "Autorizar esta apertura"

    /** Lo que la confirmación advierte que ocurrirá tras enviar la aportación. */
    fun contributionEffect(intent: String): String =
        if (isRotation(intent)) {
            "Autoriza que el equipo del propietario reconstruya el documento para rotar el reparto: " +
                "lo recifrará con una clave y un reparto nuevos. $FINAL"
        } else {
            "Sólo este equipo podrá reconstruir el documento para abrirlo, con las demás partes " +
                "requeridas. $FINAL"
        }
}
