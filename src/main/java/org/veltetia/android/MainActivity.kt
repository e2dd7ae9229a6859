/*
 * Bridges the activity lifecycle to the application-wide session model and picks the Compose
 * screen from that model's state. Invitation links arrive as VIEW intents in onCreate and
 * onNewIntent. The model's saved invitation goes through the Bundle and is restored before the
 * launch intent is replayed. Stopping cancels pending document and backup I/O before notifying the
 * model. ApplicationScreen shows LockedScreen until a controller exists, then AppShell, with a
 * shared trace button and sheet over both.
 */
package org.veltetia.android

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import org.veltetia.core.CryptoTrace

private const val SAVED_INVITATION = "invitation.current"
private const val SAVED_LINK = "invitation.link"

/**
 * Holds no state of its own across configuration changes; the protocol state
 * machine lives in the Application-scoped [AndroidSessionModel].
 */
class MainActivity : ComponentActivity() {

    /**
     * These getters cast the application on every read and hold nothing themselves, so a different
     * Application class would throw ClassCastException here.
     */
    private val sessions: AndroidSessionModel
        get() = (application as SecureDocumentsApplication).sessions
    private val documentFiles: AndroidDocumentFiles
        get() = (application as SecureDocumentsApplication).documentFiles
    private val backupFiles: AndroidBackupFiles
        get() = (application as SecureDocumentsApplication).backupFiles

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screen capture and recents previews.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Only a recreated activity has a Bundle; the saved link and current invitation, either
        // possibly null, go back to the model before the intent below is processed.
        if (savedInstanceState != null) {
            sessions.restoreInvitation(
                IntakeSnapshot(
                    savedInstanceState.getString(SAVED_LINK),
                    savedInstanceState.getString(SAVED_INVITATION),
                ),
            )
        }
        // After recreation the activity still carries its launch intent, so the same link is seen
        // again; replayed marks that case.
        receiveInvitation(intent, replayed = savedInstanceState != null)
        setContent {
            SdocTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    ApplicationScreen(sessions, this@MainActivity, documentFiles, backupFiles)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val snapshot = sessions.savedInvitation()
        outState.putString(SAVED_LINK, snapshot.link)
        outState.putString(SAVED_INVITATION, snapshot.current)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this one from now on.
        setIntent(intent)
        receiveInvitation(intent, replayed = false)
    }

    private fun receiveInvitation(intent: Intent?, replayed: Boolean) {
        // Non-VIEW intents, and VIEW intents without data, are ignored.
        if (intent?.action != Intent.ACTION_VIEW) return
        intent.dataString?.let { sessions.receiveInvitationLink(it, replayed = replayed) }
    }

    override fun onStart() {
        super.onStart()
        sessions.started()
    }

    override fun onStop() {
        // I/O is cancelled before the model hears of the stop, the same order the lock and discard
        // actions use.
        documentFiles.cancelIo()
        backupFiles.cancelIo()
        sessions.stopped()
        super.onStop()
    }

    override fun onDestroy() {
        sessions.destroyed(this)
        super.onDestroy()
    }
}

@Composable
private fun ApplicationScreen(
    model: AndroidSessionModel,
    activity: MainActivity,
    files: AndroidDocumentFiles,
    backups: AndroidBackupFiles,
) {
    val local by model.local.collectAsState()
    val controller by model.controller.collectAsState()
    val config by model.config.collectAsState()
    val pickers = rememberFilePickers(files, backups)

    // Trace key — one global button, handed to every screen, opening the
    // viewer sheet.
    val trace = CryptoTrace.shared
    val traceEnabled by trace.enabled.collectAsState()
    var traceOpen by rememberSaveable { mutableStateOf(false) }
    // Turning tracing off also closes the sheet, so it does not reopen by itself when tracing
    // comes back on.
    LaunchedEffect(traceEnabled) { if (!traceEnabled) traceOpen = false }
    val traceKey: @Composable () -> Unit = { TraceKeyButton(trace, traceOpen) { traceOpen = it } }

    // Copying the delegated value into a local lets it be smart-cast to non-null and fixes the
    // controller that onDiscard passes back.
    val current = controller
    if (current == null) {
        // Pre-unlock path.
        LockedScreen(model, activity, local, pickers, files, backups, traceKey)
    } else {
        AppShell(
            controller = current,
            config = config,
            local = local,
            onLock = { files.cancelIo(); backups.cancelIo(); model.lock() },
            onDiscard = {
                files.cancelIo(); backups.cancelIo()
                model.discardUnenrolled(current)
            },
            pickers = pickers,
            documentFiles = files,
            backupFiles = backups,
            traceKey = traceKey,
        )
    }

    if (TraceKey.sheetVisible(traceEnabled, traceOpen)) {
        TraceSheet(trace) { traceOpen = false }
    }
}
