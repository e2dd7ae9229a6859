/*
 * Defines fixed Spanish labels for delivery and inventory-batch actions, each a composable lambda
 * with a RowScope receiver, which is the shape of a Material button's content slot. As private
 * top-level values, each label is one lambda instance reused by every composition in this file.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
