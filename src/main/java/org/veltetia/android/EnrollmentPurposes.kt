/*
 * Lists the enrollment purpose codes with their selector labels, names the default code, and maps
 * a purpose to its action-button text. Any code not matched in action, including the default
 * "initial", gets "Registrar equipo".
 */
package org.veltetia.android

/**
 * Opciones de propósito de enrolamiento con textos en español natural. El valor interno es el
 * código del propósito; la etiqueta es la que lee el usuario en el selector.
 */
object EnrollmentPurposes {
    /**
     * The list order is the order the selector shows; in each pair the first value is the code and
     * the second is the label.
     */
    val options: List<Pair<String, String>> = listOf(
        "initial" to "Primer equipo",
        "link" to "Equipo adicional",
        "replace" to "Sustituir equipo",
        "recover" to "Recuperar",
    )

    /** El predeterminado: registrar el primer equipo. */
    const val DEFAULT = "initial"

    /** El botón de acción según el propósito: el texto concreto del flujo escogido. */
    fun action(purpose: String): String = when (purpose) {
        "replace" -> "Sustituir equipo"
        "link" -> "Añadir equipo"
        "recover" -> "Recuperar"
        else -> "Registrar equipo"
    }
}
