/*
 * Renders the device and recovery screen in Compose. DevicesScreen collects two flows from
 * SessionController: the recovery view (message, pending flag, backup state, device list) and the
 * session state (busy, authentication, scope, keys). From these it shows enrollment, local
 * fingerprints, backup status and, only for an authenticated session, the device list with its
 * management controls. Refresh buttons launch controller suspend calls in a scope tied to the
 * composition. ConfirmOperation and ConfirmButton form the confirmation dialog, and RecoveryField
 * and RecoveryText are the single-line input and selectable text used around the screen.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.EnrollmentLabels
import org.veltetia.core.SessionController
import org.veltetia.core.pollDevices
import org.veltetia.core.pollEnrollment
import org.veltetia.core.signingFingerprint

@Composable
internal fun DevicesScreen(
    controller: SessionController,
    pickers: FilePickers,
    backups: AndroidBackupFiles,
    discardIdentity: () -> Unit,
) {
    // Each new value from either flow recomposes the whole screen, so every section below always
    // reflects the latest recovery view and session.
    val view by controller.recovery.collectAsState()
    val session by controller.state.collectAsState()
    // The scope follows this composition, so a refresh started here is cancelled if the screen
    // leaves the composition before it finishes.
    val scope = rememberCoroutineScope()
    // A single flag gates every control: while the session is busy, each picker, button and field
    // below receives false.
    val enabled = !session.busy

    // Alta y estado del equipo.
    SectionTitle("Equipo")
    DeviceEnrollment(controller, discardIdentity)

    // Refresco automático del alta o de la lista de equipos; RefreshPlan decide
    // qué se consulta y con qué intervalo.
    val autoRead = RefreshPlan.devices(session)
    // Only the ENROLLMENT and DEVICES plans start an effect, each polling with the interval stored
    // on that enum entry. Any other value from RefreshPlan starts no automatic refresh at all.
    if (autoRead == AutoRead.ENROLLMENT) {
        AutoRefreshEffect(controller, autoRead, autoRead.intervalMillis) { controller.pollEnrollment() }
    } else if (autoRead == AutoRead.DEVICES) {
        AutoRefreshEffect(controller, autoRead, autoRead.intervalMillis) { controller.pollDevices() }
    }

    // Huella de firma local del equipo.
    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(SdocIcons.fingerprint, "Huella de firma local", modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(session.signingFingerprint, style = fingerprintStyle)
    }
    ReceivingFingerprint(session.receivingPublicKey)
    // Identificadores detallados del alta en curso, plegados fuera de la vista
    // principal.
    Collapsible(title = "Detalles", icon = SdocIcons.info) {
        // When there is no enrollment in progress the id is null and the request line is omitted,
        // while the other identifiers are always listed.
        session.enrollmentId?.let { RecoveryText("Solicitud: $it") }
        RecoveryText("Persona: ${session.personId}")
        RecoveryText("Equipo: ${session.deviceId}")
        RecoveryText("Huella de firma local: ${session.signingKeyHash}")
        RecoveryText("Pública receptora local: ${session.receivingPublicKey}")
    }
    // Mensaje operativo, aviso de operación pendiente y estado del respaldo.
    NoticeText(view.message)
    if (view.pendingOperation) {
        StatusChip("Operación pendiente", StatusKind.NOTICE)
    }
    BackupStatus(view.backupVerified)
    // Controles de respaldo, solo con sesión autenticada.
    if (session.authenticated) {
        BackupPickers(pickers, backups, enabled)
        BackupControls(controller, backups, enabled)
    }

    // Operaciones de gestión de dispositivos: requieren equipo ya autenticado.
    if (!session.authenticated) return
    HorizontalDivider()
    SectionTitle(
        "Equipos de la persona",
        MaterialTheme.typography.titleMedium,
        { scope.launch { controller.refreshDevices() } },
        enabled,
    )
    // Cada equipo se presenta por su etiqueta, su clase y su estado como
    // insignia; el identificador queda en el detalle plegado.
    view.devices.forEach { device ->
        ListRow(
            icon = ApprovalLabels.classIcon(device.deviceClass),
            title = device.label,
            supporting = EnrollmentLabels.deviceClass(device.deviceClass),
            trailing = {
                val state = HeaderLabels.deviceState(device.state) ?: device.state
                StatusChip(
                    text = state,
                    kind = when (device.state) {
                        "active" -> StatusKind.VERIFIED
                        "provisioning" -> StatusKind.PENDING
                        "revoked" -> StatusKind.FAILED
                        else -> StatusKind.NEUTRAL
                    },
                )
            },
        )
    }
    // The identifiers section appears only when at least one device is listed, so an empty list
    // shows no empty fold.
    if (view.devices.isNotEmpty()) {
        Collapsible(title = "Identificadores", icon = SdocIcons.info) {
            view.devices.forEach { device ->
                RecoveryText("${device.label}: ${device.id}")
            }
        }
    }

    // Enrollment controls appear only for the exact scope "normal". Delivery and recovery
    // authorization stay visible for any authenticated scope.
    if (session.scope == "normal") {
        EnrollmentControls(controller, view, enabled)
    }
    // Entrega del material de recuperación y autorización de recuperación.
    DeliveryControls(controller, view, enabled)
    RecoveryAuthorizationControls(controller, view, enabled)
}

// Diálogo de confirmación de una operación, con contenido adicional.
@Composable
fun ConfirmOperation(
    title: String,
    confirm: String,
    enabled: Boolean,
    dismiss: () -> Unit,
    action: () -> Unit,
    destructive: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The same dismiss callback handles both a tap outside the dialog and the Cancelar button.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = {
            // Contenido desplazable con altura máxima de 400 dp.
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The caller's content is capped at 400 dp and scrolls beyond that, so long texts
                // never push the buttons off screen.
                content()
            }
        },
        confirmButton = { ConfirmButton(confirm, enabled, destructive, action) },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancelar") } },
    )
}

@Composable
fun ConfirmButton(
    text: String,
    enabled: Boolean,
    destructive: Boolean = false,
    action: () -> Unit,
) {
    // Destructive actions swap to the theme's error and onError colors. Otherwise the default
    // button colors apply.
    val colors =
        if (destructive) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)
        else ButtonDefaults.buttonColors()
    Button(onClick = action, enabled = enabled, colors = colors) { Text(text) }
}

@Composable
fun RecoveryField(
    label: String,
    value: String,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    // The field is controlled: the text only changes if the caller stores the new value passed to
    // change and recomposes with it.
    OutlinedTextField(
        value = value,
        onValueChange = change,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun RecoveryText(value: String) {
    // Wrapping the text in SelectionContainer lets the user select and copy identifiers and keys
    // shown this way.
    SelectionContainer { Text(value) }
}

/*
 * Defines the back-button label as a reusable RowScope composable lambda.
 */
internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Volver")
}
