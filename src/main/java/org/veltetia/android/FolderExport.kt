/*
 * Writes named byte entries into a newly created export folder. Before the folder is created, and
 * before each entry is written, the TransferGate must still accept the ticket. If anything fails
 * once the folder exists, it is deleted so no partial plaintext export is left behind. The
 * original error is rethrown, or wrapped in a ClientProblem carrying manual-deletion advice when
 * deletion fails.
 */
package org.veltetia.android

import org.veltetia.core.ClientProblem

internal const val EXPORT_CANCELLED = "Exportación cancelada al bloquear la aplicación."

internal fun incompleteCleanup(folderName: String): String =
    "La exportación falló y no se pudo borrar la carpeta «$folderName», que puede contener el documento en claro. " +
        "Bórrela a mano desde el gestor de archivos."

/**
 * La creación de la carpeta y cada escritura exigen el ticket vigente, de modo que una exportación
 * ya en curso se detiene al bloquear la aplicación.
 */
internal fun writeExportFolder(
    gate: TransferGate,
    ticket: Long,
    target: ExportFolderTarget,
    folderName: String,
    entries: Map<String, ByteArray>,
) {
    // Checking before createFolder means nothing is created once the app is locked.
    if (!gate.current(ticket)) throw IllegalStateException(EXPORT_CANCELLED)
    target.createFolder(folderName)
    try {
        for ((name, bytes) in entries) {
            if (!gate.current(ticket)) throw IllegalStateException(EXPORT_CANCELLED)
            target.writeEntry(name, bytes)
        }
    } catch (failure: Throwable) {
        // La limpieza no depende del ticket. Si devuelve `false` o lanza, el fallo original gana
        // y la excepción de limpieza queda como supresión.
        val cleaned =
            try {
                target.deleteFolder()
            } catch (cleanupFailure: Exception) {
                failure.addSuppressed(cleanupFailure)
                false
            }
        // If writeEntry fails and deleteFolder throws, the delete error is suppressed on the write
        // error, and the user gets the message asking them to remove the folder.
        if (!cleaned) {
            throw ClientProblem(incompleteCleanup(folderName)).apply { initCause(failure) }
        }
        throw failure
    }
}
