/*
 * Builds the file and folder names used in the chosen folder and screens entry names before they
 * are written.
 */
package org.veltetia.android

/** Nombres con los que se entrega cada cosa en la carpeta elegida. */
object ExportNames {
    const val SIDECAR_SUFFIX = ".sig.json"

    /** Paquete de evidencia, carpeta nueva propia. */
    fun evidenceFolder(documentId: String, version: Long) =
        "evidencia-" + documentId.take(8) + "-v" + version

    /** Firmas, carpeta nueva propia. */
    fun signatureFolder(documentId: String, version: Long) =
        "firma-" + documentId.take(8) + "-v" + version
    /**
     * For example, "abc" and version 2 give "abc-v2.sdev", and sidecar of that name gives
     * "abc-v2.sdev.sig.json".
     */
    fun envelope(documentId: String, version: Long) = "$documentId-v$version.sdev"
    fun sidecar(envelopeName: String) = envelopeName + SIDECAR_SUFFIX

    /** Un nombre de entrada del paquete seguro de escribir: coincide con ENTRY_NAME y no
     *  contiene "..". */
    fun validEntry(name: String): Boolean =
        ENTRY_NAME.matches(name) && ".." !in name
}

/**
 * Allows only letters, digits, dot, underscore and hyphen, so path separators are rejected. Dots
 * pass this pattern, which is why ".." is checked separately.
 */
private val ENTRY_NAME = Regex("[A-Za-z0-9._-]+")
