/*
 * Draws the locked-state screen: when an identity already exists it offers unlock, file pickers
 * and backup pickers, and otherwise it guides the user through receiving an invitation or creating
 * a profile without one. LockedScreen wraps LockedContent in safe-drawing insets. NewIdentity
 * keeps the typed invitation in saveable local state and keeps it in step with the model's intake
 * state flow, calling receiveInvitationText or discardInvitation when the parsed invitation
 * changes. The current intake state then decides whether the field, the checking row, the failure
 * row or ConfirmedInvitation is shown. The busy and unavailable flags from LocalView decide which
 * controls are enabled.
 */
package org.veltetia.android

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LockedScreen(
    model: AndroidSessionModel,
    activity: Activity,
    local: LocalView,
    pickers: FilePickers,
    files: AndroidDocumentFiles,
    backups: AndroidBackupFiles,
    traceKey: @Composable () -> Unit,
) {
    // The safe-drawing insets go on the outer Box, so both the content and the traceKey slot stay
    // clear of system bars and cutouts.
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        LockedContent(model, activity, local, pickers, files, backups)
        // Declared after the content inside the same Box, so the traceKey slot is drawn on top of
        // it in the top-end corner.
        Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) { traceKey() }
    }
}

@Composable
private fun LockedContent(
    model: AndroidSessionModel,
    activity: Activity,
    view: LocalView,
    pickers: FilePickers,
    files: AndroidDocumentFiles,
    backups: AndroidBackupFiles,
) {
    // imePadding comes before verticalScroll, so the scroll area shrinks above the keyboard and
    // the rest can still be scrolled into view; the fixed padding is applied inside the scrolled
    // content.
    Column(
        Modifier.fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        val intake by model.intake.state.collectAsState()
        val exists = view.exists
        // The compact brand is used only when there is no identity and an invitation is being
        // checked or has been confirmed. For example, exists=false with Checking gives true, and
        // exists=true always gives false.
        val immersive = !exists && (intake is IntakeState.Checking || intake is IntakeState.Confirmed)
        Brand(exists, immersive)
        // Unlock and identity creation need the view to be neither busy nor unavailable. The
        // pickers below check only busy, so they stay usable while the view is unavailable.
        val enabled = !view.busy && !view.unavailable
        if (view.busy) CircularProgressIndicator(Modifier.size(32.dp))
        if (view.message.isNotBlank()) {
            Text(view.message, style = MaterialTheme.typography.bodyMedium)
        }
        if (exists) {
            Button(onClick = { model.unlock(activity) }, enabled = enabled) {
                ButtonContent(SdocIcons.unlock, "Desbloquear")
            }
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Collapsible("Archivos", SdocIcons.folder) {
                    DocumentPickers(pickers, files, enabled = !view.busy)
                    ExportFolderPicker(pickers, files, enabled = !view.busy)
                }
                BackupPickers(pickers, backups, enabled = !view.busy)
            }
        } else {
            NewIdentity(model, activity, enabled = enabled)
        }
        // While busy, this lock button is the one action that is never disabled.
        if (view.busy) {
            OutlinedButton(onClick = model::lock) {
                ButtonContent(SdocIcons.lock, "Bloquear")
            }
        }
    }
}

@Composable
private fun Brand(locked: Boolean, compact: Boolean) {
    if (compact) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                SdocIcons.shieldLockFilled,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            Text("Secure Documents", style = MaterialTheme.typography.titleLarge)
        }
        return
    }
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        Icon(
            if (locked) SdocIcons.lockFilled else SdocIcons.shieldLockFilled,
            contentDescription = if (locked) "Bloqueada" else null,
            modifier = Modifier.padding(14.dp).size(40.dp),
        )
    }
    Text("Secure Documents", style = MaterialTheme.typography.headlineMedium)
}

@Composable
private fun NewIdentity(model: AndroidSessionModel, activity: Activity, enabled: Boolean) {
    val intake by model.intake.state.collectAsState()
    var more by rememberSaveable { mutableStateOf(false) }
    // Kept with its own saver so the typed text survives recreation.
    var entry by rememberSaveable(stateSaver = InvitationEntry.Saver) {
        mutableStateOf(InvitationEntry())
    }
    val context = LocalContext.current
    val scanner = remember(activity) { GmsQrScanner(activity) }

    val current = intake
    // The field and every edit start from shown, which InvitationEntry.shown derives from the
    // saved entry together with the current intake state. Edits therefore build on what is
    // displayed rather than on the raw saved entry.
    val shown = InvitationEntry.shown(entry, current)

    // Stores the new entry and tells the model when the parsed invitation changes.
    fun update(next: InvitationEntry) {
        entry = next
        val invitation = next.invitation
        // The model hears about an invitation only when its parsed value differs from the
        // displayed one, so retyping the same invitation sends no new request. The return skips
        // the discard check below.
        if (invitation != null && invitation != shown.invitation) {
            model.receiveInvitationText(next.text)
            return
        }
        // The model is told to discard only when the text no longer parses and there is something
        // to drop: an invitation still on display, or a rejected state.
        if (invitation == null && (shown.invitation != null || current is IntakeState.Rejected)) {
            model.discardInvitation()
        }
    }

    // Resets the local entry as well as the model, so the field empties along with the intake
    // state.
    fun discard() {
        entry = InvitationEntry()
        model.discardInvitation()
    }

    // Re-submits a restored invitation that the model has no pending request for.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs only when NewIdentity enters composition, for example after
        // recreation restores a parsed entry while the model has nothing pending. It uses the
        // intake value from that first composition.
        if (entry.invitation != null && InvitationEntry.pending(current) == null) {
            model.receiveInvitationText(entry.text)
        }
    }

    // Once the invitation is confirmed, the field is hidden and ConfirmedInvitation provides its
    // own discard button.
    if (intake !is IntakeState.Confirmed) {
        InvitationField(entry = shown, enabled = enabled, onType = { typed ->
            update(shown.typed(typed))
        }, onAction = { action ->
            when (action) {
                FieldAction.PASTE -> update(shown.pasted(clipboardText(context)))
                FieldAction.CLEAR -> update(shown.cleared())
                FieldAction.SCAN -> scanner.scan { scanned ->
                    update(shown.scanned(scanned))
                }
            }
        })
    }
    // With no invitation, or a rejected one, the user can open a profile form that creates an
    // identity directly. The return keeps the state-specific views below from rendering.
    if (intake == IntakeState.Empty || intake is IntakeState.Rejected) {
        TextButton(onClick = { more = !more }) {
            Text("Sin invitación")
        }
        if (more) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ProfileForm(enabled = enabled) { config -> model.create(activity, config) }
            }
        }
        return
    }
    // Each remaining intake state gets its own view. Checking shows the host taken from the
    // invitation's api value.
    when (val state = intake) {
        IntakeState.Empty, is IntakeState.Rejected -> Unit
        is IntakeState.Checking -> Checking(InvitationIntake.host(state.invitation.api))
        is IntakeState.Failed -> {
            // A failure shows its message with a retry button and a discard button; discard also
            // clears the typed entry.
            InlineError(state.message)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = model::retryInvitation, enabled = enabled) {
                    ButtonContent(SdocIcons.refresh, "Reintentar")
                }
                IconButton(onClick = ::discard) {
                    Icon(SdocIcons.close, contentDescription = "Descartar invitación")
                }
            }
        }
        is IntakeState.Confirmed -> ConfirmedInvitation(
            state = state,
            enabled = enabled,
            discard = ::discard,
            create = { device -> model.createFromInvitation(activity, device) },
        )
    }
}

@Composable
private fun Checking(host: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(host, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun ConfirmedInvitation(
    state: IntakeState.Confirmed,
    enabled: Boolean,
    discard: () -> Unit,
    create: (String) -> String?,
) {
    // create returns an error message or null, and its result is written straight into error. A
    // null clears any earlier error, and a message appears under the field.
    val invitation = state.invitation
    val context = LocalContext.current
    // Saveable so the device label and its error survive recreation.
    var device by rememberSaveable { mutableStateOf(DeviceNames.defaultLabel(friendlyName(context), Build.MODEL)) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The person icon appears only when the invitation carries a name; the text falls
                // back to an empty string.
                invitation.name?.let {
                    Icon(SdocIcons.person, contentDescription = "Persona", tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(12.dp))
                }
                Text(
                    invitation.name.orEmpty(),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = discard) {
                    Icon(SdocIcons.close, contentDescription = "Descartar invitación")
                }
            }
            HeaderChip(InvitationIntake.host(invitation.api), SdocIcons.cloud, contentDescription = "Servidor")
            // The invitation's fingerprint is shown before the user creates the identity and
            // pairs.
            FingerprintBlock(invitation.fingerprint())
            OutlinedTextField(
                value = device,
                onValueChange = {
                    device = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                leadingIcon = { Icon(SdocIcons.person, contentDescription = null) },
                isError = error != null,
                singleLine = true,
            )
            error?.let { InlineError(it) }
            // The button stays disabled while the label is blank, so create never receives an
            // empty or whitespace-only label.
            Button(
                onClick = { error = create(device) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && device.isNotBlank(),
            ) {
                ButtonContent(SdocIcons.key, "Crear identidad y emparejar")
            }
        }
    }
}

/** Icon and label laid out inside the caller's button row. */
@Composable
fun ButtonContent(icon: ImageVector, text: String) {
    // This draws no Row of its own; it relies on the caller's content scope, such as a Button's
    // row. The icon's description is derived from the label through iconDescription.
    Icon(icon, contentDescription = iconDescription(text, true), modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(text)
}
