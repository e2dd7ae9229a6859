/*
 * Renders the same-person delivery screen: device and batch pickers, the open batch with its items
 * and loss checkboxes, and confirmation dialogs for every state-changing step. All input is held
 * in remembered Compose state, while batch, items, selection and permissions come from the passed
 * RecoveryView. Buttons never call the controller directly for deliver, accept, close or cancel;
 * they set a flag or pending item, and only the dialog's confirm launches the suspend call on the
 * composition scope. The loss selection is reconciled against the current items on every
 * recomposition and also written back when the items change.
 *
 * Defines fixed Spanish labels for delivery and inventory-batch actions, each a composable lambda
 * with a RowScope receiver, which is the shape of a Material button's content slot.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.launch
import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.DeliveryLossSelection
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController

/**
 * Batch states in which the local recovery completion button may appear, and then only when the
 * batch also reports hasMore.
 */
private val finishedBatchStates = listOf("complete", "complete_with_losses")

/**
 * Same-person delivery flow: pick source and target devices, open an existing
 * batch by ID, deliver or accept items and close or cancel the batch.
 */
@Composable
fun DeliveryControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
) {
    // Controller calls launched here belong to this composition, so a call still running is
    // cancelled when DeliveryControls leaves the screen.
    val scope = rememberCoroutineScope()
    val sourceState = remember { mutableStateOf("") }
    val targetState = remember { mutableStateOf("") }
    val batchIdState = remember { mutableStateOf("") }
    var sourceDevice by sourceState
    var targetDevice by targetState
    var batchId by batchIdState
    var deliverItem by remember { mutableStateOf<DeliveryItemInfo?>(null) }
    var acceptItem by remember { mutableStateOf<DeliveryItemInfo?>(null) }
    val batch = view.batch
    // Keyed by the open batch ID, so opening a different batch starts with an empty selection,
    // while refreshing the same batch keeps it.
    var explicitLosses by remember(batch?.id) { mutableStateOf<Set<String>>(emptySet()) }
    // Recomputed on each recomposition so checkboxes and the close dialog use the selection
    // reconciled with the current items, even before the effect below stores it.
    val lossSelection = DeliveryLossSelection.reconcile(explicitLosses, view.items)
    // Stores the reconciled set back whenever the item list changes, so later checkbox toggles
    // start from it and not from stale entries.
    LaunchedEffect(view.items) {
        explicitLosses = DeliveryLossSelection.reconcile(explicitLosses, view.items)
    }
    var closeConfirm by remember { mutableStateOf(false) }
    var cancelConfirm by remember { mutableStateOf(false) }

    HorizontalDivider()
    Text("Entregas entre equipos de la misma persona", style = MaterialTheme.typography.titleMedium)
    // Each device can be set by typing or by the per-device buttons below; both paths write the
    // same state, and the buttons store device.id while showing device.label.
    RecoveryField("Dispositivo origen", sourceDevice, enabled) { sourceDevice = it }
    RecoveryField("Dispositivo destino", targetDevice, enabled) { targetDevice = it }
    view.devices.forEach { device ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { sourceDevice = device.id },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) { Text("Origen: ${device.label}") }
            OutlinedButton(
                onClick = { targetDevice = device.id },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) { Text("Destino: ${device.label}") }
        }
    }
    // Enabled only when both device fields are non-blank; nothing here requires the two devices to
    // differ.
    OutlinedButton(
        onClick = { scope.launch(block = CreateBatch(controller, sourceState, targetState)) },
        enabled = enabled && sourceDevice.isNotBlank() && targetDevice.isNotBlank(),
    ) { Text("Crear entrega de las partes activas") }
    RecoveryField("ID de lote existente", batchId, enabled) { batchId = it }
    OutlinedButton(
        onClick = { scope.launch(block = LoadBatch(controller, batchIdState)) },
        enabled = enabled && batchId.isNotBlank(),
    ) { Text("Abrir lote") }

	    // Batch details, items and batch actions appear only while the view holds an open batch.
	    batch?.let { openBatch ->
	        RecoveryText(
	            "Lote ${openBatch.id} · ${openBatch.state} · ${openBatch.itemCount} elementos",
	        )
	        RecoveryText(
	            "Origen: ${openBatch.sourceDeviceId ?: "fuentes autorizadas"} · destino: ${openBatch.targetDeviceId}",
	        )
	        // expiresAt is read as epoch seconds and shown in Instant's ISO-8601 UTC form.
	        Text("Vence: ${Instant.ofEpochSecond(openBatch.expiresAt)}")
	        OutlinedButton(
	            onClick = { scope.launch(block = LoadBatchInfo(controller, openBatch)) },
	            enabled = enabled,
	        ) { Text("Refrescar estado") }
	        view.items.forEach { item ->
	            OutlinedButton(
	                onClick = { scope.launch(block = SelectItem(controller, item)) },
	                enabled = enabled,
	            ) { Text("${item.documentId} · v${item.version} · ${item.state}") }
	            // Only items for which canDeclare returns true get a loss checkbox. Toggling adds
	            // to or removes from the reconciled selection, and ticking is allowed only while
	            // the batch state is "pending".
	            if (DeliveryLossSelection.canDeclare(item)) {
	                Row {
	                    Checkbox(
	                        checked = item.id in lossSelection,
	                        onCheckedChange = { checked ->
	                            explicitLosses = if (checked) lossSelection + item.id else lossSelection - item.id
	                        },
	                        enabled = enabled && openBatch.state == "pending",
	                    )
	                    Text("Declarar pérdida de ${item.id}")
	                }
	            }
	        }
	        // Opens the close dialog instead of closing at once, so the user sees which losses
	        // will be declared.
	        if (view.canComplete) {
	            OutlinedButton(
	                onClick = { closeConfirm = true },
	                enabled = enabled,
	            ) { Text("Cerrar con selección explícita") }
	        }
	        // Example: a batch in state "complete" with hasMore set shows this button; the same
	        // batch without hasMore, or one still "pending", does not.
	        if (openBatch.hasMore && openBatch.state in finishedBatchStates) {
	            OutlinedButton(
	                onClick = { scope.launch(block = ContinueBatch(controller)) },
	                enabled = enabled,
	            ) { Text("Completar recuperación local") }
	        }
        // Cancellation is offered only before the batch leaves "pending"; the controller call runs
        // only after the dialog is confirmed.
        if (openBatch.state == "pending") {
            OutlinedButton(
                onClick = { cancelConfirm = true },
                enabled = enabled,
            ) { Text("Cancelar lote no aceptado") }
        }
    }

    // The selected item's identity is always shown; the deliver and accept buttons only store the
    // item, which opens the matching dialog below.
    view.selectedItem?.let { item ->
        DeliveryIdentity(item)
        if (view.canDeliver) {
            Button(onClick = { deliverItem = item }, enabled = enabled) {
                Text("Entregar parte al dispositivo destino")
            }
        }
        if (view.canAccept) {
            Button(onClick = { acceptItem = item }, enabled = enabled) {
                Text("Verificar entrega entrante")
            }
        }
    }

    // The item is captured when the button is pressed. Confirm clears the state before launching,
    // so the dialog closes even while the delivery is still running or if it fails. Dismiss clears
    // it without any controller call.
    deliverItem?.let { item ->
        ConfirmOperation(
            title = "Entregar parte al dispositivo indicado",
            confirm = "Confirmar entrega",
            enabled = enabled,
            dismiss = { deliverItem = null },
            action = {
                deliverItem = null
                scope.launch(block = DeliverItem(controller, item))
            },
        ) {
            DeliveryIdentity(item)
            view.batch?.let { Text("Vence: ${Instant.ofEpochSecond(it.expiresAt)}") }
            Text("Se conserva su posición en el quórum. No se copia la identidad ni se reconstruye el documento.")
        }
    }

    // Same pattern as delivery: the captured item is passed to AcceptItem only on
    // confirm.
    acceptItem?.let { item ->
        ConfirmOperation(
            title = "Aceptar entrega verificada",
            confirm = "Verificar y aceptar",
            enabled = enabled,
            dismiss = { acceptItem = null },
            action = {
                acceptItem = null
                scope.launch(block = AcceptItem(controller, item))
            },
        ) {
            DeliveryIdentity(item)
            Text("El acuse se enviará después de verificar y guardar durablemente el paquete cifrado.")
        }
    }

    if (closeConfirm) {
        // Snapshot of the selection when the dialog is composed. Example: with losses {a, b} the
        // button reads "Aceptar pérdidas y cerrar" and the text lists "a, b"; with an empty set
        // the close requires every processable item to be accepted.
        val losses = lossSelection
        ConfirmOperation(
            title = "Cerrar inventario",
            confirm = if (losses.isEmpty()) "Confirmar cierre" else "Aceptar pérdidas y cerrar",
            enabled = enabled,
            dismiss = { closeConfirm = false },
            action = {
                closeConfirm = false
                scope.launch(block = CompleteBatch(controller, losses))
            },
        ) {
            Text("Lote: ${view.batch?.id}")
            Text(
                if (losses.isEmpty()) "Se exige que todos los elementos procesables estén aceptados."
                else "Pérdidas explícitas: ${losses.joinToString()}. No se presentará como recuperación completa.",
            )
        }
    }

    // Cancels the batch's pending deliveries after confirmation; as the dialog text says,
    // deliveries already accepted are kept.
    if (cancelConfirm) {
        ConfirmOperation(
            title = "Cancelar lote",
            confirm = "Cancelar pendientes",
            enabled = enabled,
            dismiss = { cancelConfirm = false },
            action = {
                cancelConfirm = false
                scope.launch(block = CancelBatch(controller))
            },
        ) {
            Text("Se conservarán las entregas ya aceptadas. Lote: ${view.batch?.id}")
        }
    }
}

/**
 * Shows one item's batch, document, share position and target keys. The selection panel and both
 * deliver and accept dialogs use it, so the user confirms against the same identity. A null source
 * device is shown as fallback text.
 */
@Composable
private fun DeliveryIdentity(item: DeliveryItemInfo) {
    RecoveryText("Elemento: ${item.id} · lote: ${item.batchId}")
    RecoveryText("Documento: ${item.documentId} · versión ${item.version}")
    RecoveryText("Origen: ${item.sourceDeviceId ?: "sin fuente recuperable"} · destino: ${item.targetDeviceId}")
    Text("Participación: ${item.role} · índice ${item.shareIndex} · ${item.state}")
    RecoveryText("Huella de firma destino: ${item.targetSigningKeyHash}")
    RecoveryText("Pública receptora destino: ${item.targetReceivingPublicKey}")
}

private val createInventoryLabel: @Composable RowScope.() -> Unit = { Text("Crear inventario") }

private val queryBatchLabel: @Composable RowScope.() -> Unit = { Text("Consultar lote") }

private val updateInventoryLabel: @Composable RowScope.() -> Unit = { Text("Actualizar inventario") }

/**
 * Labels ending in an ellipsis carry that character as part of their literal text.
 */
private val reviewBatchCloseLabel: @Composable RowScope.() -> Unit = { Text("Revisar cierre del lote…") }

private val continueNextInventoryLabel: @Composable RowScope.() -> Unit = {
    Text("Continuar con el siguiente inventario")
}

private val cancelPendingLabel: @Composable RowScope.() -> Unit = { Text("Cancelar pendientes del lote…") }

private val reviewAndDeliverLabel: @Composable RowScope.() -> Unit = { Text("Revisar y entregar mi parte…") }

private val verifySaveAcknowledgeLabel: @Composable RowScope.() -> Unit = {
    Text("Verificar, guardar y acusar recepción…")
}
