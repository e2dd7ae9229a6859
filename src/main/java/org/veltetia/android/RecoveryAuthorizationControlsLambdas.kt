/*
 * Defines the fixed Spanish labels for the recovery authorization controls as composable lambdas
 * with a RowScope receiver, so each can be passed straight into a button's content slot. Because
 * they are top-level vals, each lambda is created once and the same instance is reused on every
 * recomposition.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
