/*
 * Wraps loading a delivery batch whose id is typed into an editable text state.
 */
package org.veltetia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.SessionController

internal class LoadBatch(
    private val controller: SessionController,
    private val batchIdState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id is read and trimmed only when the action runs; input of only spaces reaches the
        // controller as an empty string.
        controller.loadDeliveryBatch(batchIdState.value.trim())
    }
}
