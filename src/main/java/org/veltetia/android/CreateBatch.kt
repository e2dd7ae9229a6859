/*
 * Wraps creating a delivery batch from two editable text states as a suspend action.
 */
package org.veltetia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.SessionController

internal class CreateBatch(
    private val controller: SessionController,
    private val sourceState: MutableState<String>,
    private val targetState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both states are read when the action runs, not when it is built, so later edits count;
        // surrounding spaces are trimmed, so " A1 " becomes "A1".
        controller.createDeliveryBatch(sourceState.value.trim(), targetState.value.trim())
    }
}
