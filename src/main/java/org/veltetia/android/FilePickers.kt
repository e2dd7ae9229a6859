/*
 * Wraps activity-result launchers registered elsewhere, one per picker. Each result goes to that
 * launcher's own callback, not back through these methods. Input pickers accept any file type,
 * output pickers pass a suggested file name, and the folder picker takes an optional start
 * location.
 */
package org.veltetia.android

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

private val anyFileType = arrayOf("*/*")

/**
 * Selectores de archivos y carpetas de la aplicación: cada salida y cada entrada tiene su
 * propio registro.
 */
class FilePickers(
    private val source: ActivityResultLauncher<Array<String>>,
    private val destination: ActivityResultLauncher<String>,
    private val folder: ActivityResultLauncher<Uri?>,
    private val backupOut: ActivityResultLauncher<String>,
    private val secretOut: ActivityResultLauncher<String>,
    private val backupIn: ActivityResultLauncher<Array<String>>,
    private val secretIn: ActivityResultLauncher<Array<String>>,
    private val secondBackup: ActivityResultLauncher<Array<String>>,
    private val secondSecret: ActivityResultLauncher<Array<String>>,
) {
    fun pickSource() = source.launch(anyFileType)
    // Passes only a suggested name. The outcome arrives in the launcher's callback.
    fun pickDestination() = destination.launch("documento-recuperado")

    /** Abre el selector de carpeta sin ubicación inicial. */
    fun pickFolder() = folder.launch(null)
    // Output pickers suggest a name with the extension of what they write, such as ".sdbk" for the
    // backup.
    fun pickBackupOutput() = backupOut.launch("recepcion.sdbk")
    fun pickSecretOutput() = secretOut.launch("secreto-respaldo.key")
    fun pickBackupInput() = backupIn.launch(anyFileType)
    fun pickSecretInput() = secretIn.launch(anyFileType)
    fun pickSecondBackupInput() = secondBackup.launch(anyFileType)
    fun pickSecondSecretInput() = secondSecret.launch(anyFileType)
}
