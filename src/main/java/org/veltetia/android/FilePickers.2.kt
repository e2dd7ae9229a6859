/*
 * Registers one activity-result launcher per document picker and bundles them into a FilePickers
 * holder that callers launch from. Each launcher hands the chosen Uri, or null on cancel, straight
 * to a callback on AndroidDocumentFiles or AndroidBackupFiles, so opening a picker and handling
 * its result live in different objects. Registration is positional in the composition, so every
 * launcher is registered on each recomposition in the same order before the holder is returned.
 */
package org.veltetia.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private val anyFileType = arrayOf("*/*")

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
            openSource = openSource,
            saveDestination = saveDestination,
            openExportFolder = openExportFolder,
            saveBackup = saveBackup,
            saveSecret = saveSecret,
            openBackup = openBackup,
            openSecret = openSecret,
            openSecondBackup = openSecondBackup,
            openSecondSecret = openSecondSecret,
        )
    }
}
