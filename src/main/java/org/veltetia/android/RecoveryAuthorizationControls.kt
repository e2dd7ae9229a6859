/*
 * Builds the recovery-and-activation section of a Compose screen. The user enters an authorized
 * recovery ID, loads it through SessionController, then reads the authorization, operation and
 * restored-key details exposed by RecoveryView. From there the user can restart the inventory,
 * retry or discard a pending mutation, clear restored keys or confirm the cutover. Each action
 * launches a suspend controller call on a composition-scoped coroutine, and the screen redraws
 * from the new RecoveryView and the controller's state flow. Restart, discard and cutover open
 * ConfirmOperation dialogs through local remembered flags, so nothing changes until the dialog is
 * confirmed.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import java.time.Instant
import kotlinx.coroutines.launch
import org.veltetia.core.RecoveryInfo
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController

/**
 * Any authorization state outside this list hides the restart button, even on the target device.
 */
private val restartableRecoveryStates = listOf("pending", "ready")
@Composable
fun RecoveryAuthorizationControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
) {
    // Coroutines launched from this scope are cancelled when the composable leaves composition,
    // which can cut off a controller call that is still in flight.
    val scope = rememberCoroutineScope()
    // Each emission of the controller state triggers recomposition; its scope and deviceId feed
    // the restart gate below.
    val clientState by controller.state.collectAsState()
    var recoveryId by remember { mutableStateOf("") }
    var acceptLosses by remember { mutableStateOf(false) }
    var showCutover by remember { mutableStateOf(false) }
    var showDiscardRetry by remember { mutableStateOf(false) }
    // A snapshot of the authorization the user chose to restart. While it is non-null, the restart
    // confirmation dialog is shown.
    var pendingRestart by remember { mutableStateOf<RecoveryInfo?>(null) }
    HorizontalDivider()
    Text("Recuperación y activación", style = MaterialTheme.typography.titleMedium)
    RecoveryField("ID de recuperación autorizada", recoveryId, enabled, { recoveryId = it })
    // The button stays disabled while the input is blank, and the ID is trimmed, so surrounding
    // spaces never reach loadRecovery.
    OutlinedButton(
        onClick = { scope.launch { controller.loadRecovery(recoveryId.trim()) } },
        enabled = enabled && recoveryId.isNotBlank(),
    ) { Text("Cargar recuperación") }
    view.authorization?.let { recovery ->
        RecoveryText(
            "Recuperación ${recovery.id}: ${recovery.state}",
        )
        RecoveryText(
            "Destino: ${recovery.targetDeviceId} · fuentes: " +
                recovery.sourceDeviceIds.joinToString(),
        )
        // expiresAt is read as epoch seconds, the same unit the expiry check below gets by
        // dividing milliseconds by 1000.
        Text("Vence: ${Instant.ofEpochSecond(recovery.expiresAt)}")
        recovery.batchId?.let { batch ->
            OutlinedButton(
                onClick = { scope.launch { controller.loadDeliveryBatch(batch) } },
                enabled = enabled,
            ) { Text("Auditar lote indicado") }
        }
        // Restart is offered only to the provisioning target while the authorization is still live.
        if (clientState.scope == "provisioning" &&
            recovery.targetDeviceId == clientState.deviceId &&
            recovery.state in restartableRecoveryStates &&
            recovery.expiresAt > System.currentTimeMillis() / 1000
        ) {
            // Example: with expiresAt 1000 and a clock of 999_500 ms, now is 999 s and the button
            // shows; at 1_000_000 ms, now is 1000 s and it hides. The clock is read only during
            // composition, so the button stays visible until something else triggers a
            // recomposition.
            OutlinedButton(
                onClick = { pendingRestart = recovery },
                enabled = enabled && !view.hasPendingMutation,
            ) { Text("Reiniciar inventario de partes") }
            // Tells the user why the restart button above is disabled while a mutation is pending.
            if (view.hasPendingMutation) {
                Text(
                    "Consulte el resultado remoto y resuelva o descarte el " +
                        "reintento local antes de reiniciar el inventario.",
                )
            }
        }
    }
    // This block appears only after restored source-device keys are reported; clearing them is
    // left to the controller.
    if (view.restoredSourceDeviceIds.isNotEmpty()) {
        Text("Claves antiguas temporales restauradas: ${view.restoredSourceDeviceIds.joinToString()}")
        OutlinedButton(
            onClick = { scope.launch { controller.clearRestoredBackups() } },
            enabled = enabled,
        ) { Text("Eliminar claves antiguas restauradas") }
    }
    Text(
        "Sin respaldo o equipo superviviente, las partes ausentes no se recrean. " +
            "Sin cliente o sin suficientes abogados, no existe apertura administrativa alternativa.",
    )
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(checked = acceptLosses, onCheckedChange = { acceptLosses = it }, enabled = enabled)
        Text("Acepto las pérdidas declaradas en los lotes.")
    }
    // Only canActivate enables this button. acceptLosses does not block it and is passed along
    // when the cutover is confirmed.
    Button(onClick = { showCutover = true }, enabled = enabled && view.canActivate) {
        Text("Revisar activación sin fases intermedias")
    }
    // The backup message is informational only; it does not itself disable the activation button.
    if (!view.backupVerified) {
        Text("La activación requiere ensayar el respaldo nuevo y confirmar su custodia separada.")
    }
    view.operation?.let { operation ->
        RecoveryText(
            "Operación ${operation.id}: ${operation.kind} · ${operation.state} · " +
                operation.stage,
        )
        // errorCode is shown only when the operation reports one.
        operation.errorCode?.let { Text("Estado informado: $it") }
        OutlinedButton(
            onClick = { scope.launch { controller.refreshDeviceOperation() } },
            enabled = enabled,
        ) { Text("Actualizar operación") }
    }
    if (view.hasPendingMutation) {
        OutlinedButton(
            onClick = { scope.launch { controller.retryPendingDeviceOperation() } },
            enabled = enabled,
        ) { Text("Reintentar mutación pendiente") }
        // Discarding goes through a confirmation dialog first, while retrying starts immediately.
        TextButton(onClick = { showDiscardRetry = true }, enabled = enabled) {
            Text("Descartar reintento local")
        }
    }
    if (showDiscardRetry) {
        ConfirmOperation(
            title = "Descartar sólo el reintento local",
            confirm = "Descartar reintento",
            enabled = enabled,
            dismiss = { showDiscardRetry = false },
            action = {
                showDiscardRetry = false
                scope.launch {
                    controller.discardPendingDeviceOperation(true)
                }
            },
        ) {
            Text("La consulta remota puede continuar después con la clave restaurada.")
        }
    }
    // The dialog keeps the snapshot taken when the restart button was pressed, even if the view
    // changes afterwards.
    pendingRestart?.let { expected ->
        val currentAuthorization = view.authorization
        // Confirm is checked again here. If a different authorization ID has been loaded since, or
        // a mutation has become pending, the button disables, so a restart is never sent for an
        // authorization that is no longer shown.
        ConfirmOperation(
            title = "Crear un inventario de recuperación actualizado",
            confirm = "Reiniciar inventario",
            enabled = enabled &&
                !view.hasPendingMutation &&
                currentAuthorization?.id == expected.id,
            dismiss = { pendingRestart = null },
            action = {
                pendingRestart = null
                scope.launch { controller.restartRecoveryInventory(expected.id) }
            },
        ) {
            RecoveryText("Recuperación: ${expected.id} · destino: ${expected.targetDeviceId}")
            Text(
                "Se volverán a consultar las partes recuperables bajo esta autorización. " +
                    "Se conservan las entregas ya aceptadas.",
            )
            Text(
                "Los lotes anteriores dejan de contar para esta activación. Revise y " +
                    "complete los lotes del inventario nuevo antes del corte.",
            )
        }
    }
    if (showCutover) {
        // The confirm lambda is rebuilt on each recomposition, so activateReplacement receives the
        // checkbox value current at the moment of confirming.
        ConfirmOperation(
            title = "Retirar anterior y activar sustituto",
            confirm = "Confirmar corte",
            enabled = enabled,
            dismiss = { showCutover = false },
            action = {
                showCutover = false
                scope.launch { controller.activateReplacement(acceptLosses) }
            },
        ) {
            Text("Se comprobará el inventario completo y vigente. El anterior perderá acceso antes de habilitar este equipo.")
            Text(
                "Pérdidas aceptadas: ${if (acceptLosses) "sí" else "no"}. " +
                    "Respaldo verificado: ${view.backupVerified}.",
            )
            Text(
                "Tras el corte deberá iniciar una sesión normal nueva. Consulte la " +
                    "operación hasta completar la revocación CA.",
            )
        }
    }
}

/*
 * Defines the fixed Spanish labels for the recovery authorization controls as composable lambdas
 * with a RowScope receiver, so each can be passed straight into a button's content slot. Because
 * they are top-level vals, each lambda is created once and the same instance is reused on every
 * recomposition.
 */
internal val checkRecoveryLabel: @Composable RowScope.() -> Unit = {
    Text("Consultar recuperación")
}

internal val loadRecoveryInventoryLabel: @Composable RowScope.() -> Unit = {
    Text("Cargar inventario de recuperación")
}

internal val resetRecoveryInventoryLabel: @Composable RowScope.() -> Unit = {
    Text("Reiniciar inventario de recuperación…")
}

internal val deleteRestoredKeysLabel: @Composable RowScope.() -> Unit = {
    Text("Eliminar claves restauradas de memoria")
}

internal val reviewCutAndActivationLabel: @Composable RowScope.() -> Unit = {
    Text("Revisar corte y activación…")
}

internal val consultCoordinationLabel: @Composable RowScope.() -> Unit = {
    Text("Consultar coordinación con CA")
}

internal val retryPendingOperationLabel: @Composable RowScope.() -> Unit = {
    Text("Reintentar la operación pendiente")
}

internal val reviewLocalRetryDiscardLabel: @Composable RowScope.() -> Unit = {
    Text("Revisar descarte del reintento local…")
}

/**
 * This lambda has no RowScope receiver, so it suits a plain content slot such as a dialog body.
 * Its two Text calls emit in order, and the caller's container decides how they are arranged.
 */
internal val discardWarningText: @Composable () -> Unit = {
    Text("Consulte primero el estado remoto. Este descarte no deshace una entrega, un acuse ni un corte ya procesado.")
    Text("Se borrará únicamente la solicitud pendiente guardada en este perfil.")
}
