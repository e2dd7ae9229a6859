package org.veltetia.android

import android.net.Uri

/** Picked backup and secret URIs, for export and restore. */
data class BackupLocations(
    val backupInput: Uri? = null,
    val secretInput: Uri? = null,
    val backupOutput: Uri? = null,
    val secretOutput: Uri? = null,
    val secondBackupInput: Uri? = null,
    val secondSecretInput: Uri? = null,
)
