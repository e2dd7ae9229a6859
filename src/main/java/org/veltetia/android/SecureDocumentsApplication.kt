/*
 * Holds the session model plus document-file and backup-file helpers, each built lazily on first
 * access and then reused.
 */
package org.veltetia.android

import android.app.Application

internal class SecureDocumentsApplication : Application() {
    val sessions by lazy { AndroidSessionModel(AndroidProfileStore(this), AndroidDeliveryStore(this)) }
    val documentFiles by lazy { AndroidDocumentFiles(this) }
    val backupFiles by lazy { AndroidBackupFiles(this) }
}
