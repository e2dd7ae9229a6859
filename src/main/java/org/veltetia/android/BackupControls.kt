/*
 * Compose controls for backing up and recovering the receiving key. BackupControls keeps local
 * state for the source device, which of two file pairs is chosen, the separate-custody flag, a
 * busy flag and an error. It reads the chosen file locations from AndroidBackupFiles and the
 * recovery authorization from SessionController, and uses both to enable its buttons. Export,
 * rehearsal and restore are all delegated to the controller. BackupStatus shows a verified or
 * pending chip with a help dialog.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.veltetia.core.SessionController

@Composable
internal fun BackupControls(controller: SessionController, files: AndroidBackupFiles, enabled: Boolean) {
    // recovery and locations are collected as Compose state, so a change in the authorization or
    // in the chosen files recomputes which buttons are enabled.
    val scope = rememberCoroutineScope(); val recovery by controller.recovery.collectAsState(); val locations by files.locations.collectAsState()
    var source by remember { mutableStateOf("") }
    var second by remember { mutableStateOf(false) }
    var separate by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reads the selected pair off the main thread, then restores or verifies it; the inputs are always closed.
    fun readAndRun(restore: Boolean) {
        // source and second are captured before launch, so the coroutine uses the values from the
        // moment of the click even if the user edits them afterwards; working = true disables
        // every control until the finally block resets it.
        val previous = source.trim(); val selectedSecond = second; working = true; error = null
        scope.launch {
            var inputs: BackupInputs? = null
            try {
                // The file read runs on the IO dispatcher and stores into the outer variable, so
                // the finally block can close the inputs even when the later controller call
                // throws.
                withContext(Dispatchers.IO) { inputs = files.read(selectedSecond) }
                val pair = checkNotNull(inputs)
                if (restore) controller.restoreReceivingBackup(previous, pair.backup, pair.secret)
                else controller.verifyReceivingBackup(pair.backup, pair.secret, separate)
            } catch (_: Exception) {
                // Any exception, whether from reading or from the controller call, is replaced by
                // this single message and its cause is not kept.
                error = "No se pudo leer el par SDBK/secreto. Revise los archivos seleccionados."
            } finally { inputs?.close(); working = false }
        }
    }

    val controlsEnabled = enabled && !working
    error?.let { InlineError(it) }
    // Export is enabled only when both output locations are set, and the controller is handed
    // files::export to write them.
    Button({ scope.launch { controller.createReceivingBackup(files::export) } }, enabled = controlsEnabled && locations.backupOutput != null && locations.secretOutput != null) { Text("Exportar un destino y el otro secreto") }

    // The whole row is toggleable, so tapping the label flips the flag; the Checkbox gets a null
    // callback so it does not handle clicks itself.
    Row(Modifier.fillMaxWidth().toggleable(separate, controlsEnabled, Role.Checkbox, onValueChange = { separate = it }), verticalAlignment = Alignment.CenterVertically) { Checkbox(separate, null, enabled = controlsEnabled); Text("Custodia externa y separada", Modifier.padding(start = 8.dp, top = 12.dp, bottom = 12.dp)) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OptionChip("Primer par", null, !second, controlsEnabled) { second = false }
        OptionChip("Segundo par", null, second, controlsEnabled) { second = true }
    }
    // Only the inputs of the selected pair count. For example, if second is true but only the
    // first pair was chosen, hasPair is false.
    val hasPair = if (second) locations.secondBackupInput != null && locations.secondSecretInput != null else locations.backupInput != null && locations.secretInput != null
    // A rehearsal also requires separate custody to be checked, and that flag is passed on to the
    // verification.
    Button({ readAndRun(false) }, enabled = controlsEnabled && hasPair && separate) { Text("Ensayo de recuperación") }

    RecoveryField("Equipo anterior del respaldo", source, controlsEnabled) { source = it }
    // expiresAt is compared in seconds. For example, 999_500 ms becomes 999, so an expiresAt of
    // 1000 is still valid. A null authorization, a state other than pending or ready, or a source
    // id that is not listed all yield false.
    val authorized = recovery.authorization?.let { item -> item.state in listOf("pending", "ready") && item.expiresAt > System.currentTimeMillis() / 1000 && source.trim() in item.sourceDeviceIds } ?: false
    OutlinedButton({ readAndRun(true) }, enabled = controlsEnabled && hasPair && authorized) { Text("Restaurar con autorización") }
}

@Composable
fun BackupStatus(verified: Boolean) {
    // Plain remember, so the dialog's open state is lost on a configuration change.
    val open = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (verified) StatusChip("Respaldo verificado", StatusKind.VERIFIED, SdocIcons.shield) else StatusChip("Respaldo pendiente", StatusKind.PENDING, SdocIcons.shield)
        // The weighted spacer pushes the help button to the end of the row.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = { open.value = true }) { SdocIcon(SdocIcons.info, "Ayuda sobre el respaldo") }
    }
    if (open.value) AlertDialog(
        onDismissRequest = { open.value = false },
        confirmButton = { TextButton(onClick = { open.value = false }) { Text("Entendido") } },
        icon = { SdocIcon(SdocIcons.info, null) },
        title = { Text("Acerca del respaldo") },
        text = { Text(BACKUP_NOTES.joinToString("\n\n")) },
    )
}

/**
 * These notes are shown in the help dialog, separated by blank lines.
 */
internal val BACKUP_NOTES = listOf(
    "El respaldo cifra únicamente la clave receptora X25519. El secreto aleatorio va en otro archivo; conserve ambos fuera del equipo y separados.",
    "Elija los archivos antes de desbloquear: abrir un selector bloquea la identidad.",
    "La exportación consume ambos destinos. Para ensayar, elija los dos archivos guardados y desbloquee nuevamente.",
    "Para restaurar se necesita una autorización vigente que nombre al equipo anterior.",
    "La clave anterior sólo migra partes autorizadas; nunca sustituye la firma ni la identidad nueva.",
)
