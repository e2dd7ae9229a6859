/*
 * Wraps activity-result launchers registered elsewhere, one per picker. Each result goes to that
 * launcher's own callback, not back through these methods. Input pickers accept any file type,
 * output pickers pass a suggested file name, and the folder picker takes an optional start
 * location.
 */
package org.veltetia.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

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

/*
 * rememberFilePickers registers one activity-result launcher per document picker and bundles them
 * into a FilePickers holder that callers launch from. Each launcher hands the chosen Uri, or null on cancel, straight
 * to a callback on AndroidDocumentFiles or AndroidBackupFiles, so opening a picker and handling
 * its result live in different objects. Registration is positional in the composition, so every
 * launcher is registered on each recomposition in the same order before the holder is returned.
 */
@Composable
internal fun rememberFilePickers(
    files: AndroidDocumentFiles,
    backups: AndroidBackupFiles,
): FilePickers {
    // Un mismo contrato de apertura sirve para todos los selectores de lectura.
    val openDocument = ActivityResultContracts.OpenDocument()
    val openSource =
        rememberLauncherForActivityResult(openDocument, files::selectSource)
    // The MIME type passed to CreateDocument is the type proposed for the new file; backups are
    // saved as raw bytes.
    val saveDestination =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
            files::selectDestination,
        )
    val openExportFolder =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree(), files::selectFolder)
    val saveBackup =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
            backups::backupOutput,
        )
    // The secret is saved as text, unlike the binary backup.
    val saveSecret =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("text/plain"),
            backups::secretOutput,
        )
    // The second backup and secret pickers reuse the same open contract but report to separate
    // callbacks, so two inputs can be held at once.
    val openBackup =
        rememberLauncherForActivityResult(openDocument, backups::backupInput)
    val openSecret =
        rememberLauncherForActivityResult(openDocument, backups::secretInput)
    val openSecondBackup =
        rememberLauncherForActivityResult(openDocument, backups::secondBackupInput)
    val openSecondSecret =
        rememberLauncherForActivityResult(openDocument, backups::secondSecretInput)
    // El contenedor se crea una sola vez y se conserva entre recomposiciones.
    return remember {
        FilePickers(
            source = openSource,
            destination = saveDestination,
            folder = openExportFolder,
            backupOut = saveBackup,
            secretOut = saveSecret,
            backupIn = openBackup,
            secretIn = openSecret,
            secondBackup = openSecondBackup,
            secondSecret = openSecondSecret,
        )
    }
}
