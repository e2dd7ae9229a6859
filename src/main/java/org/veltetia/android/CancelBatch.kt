/*
 * Wraps cancelling the delivery batch as a suspend action; no batch id or other argument is passed
 * to the controller.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.SessionController

internal class CancelBatch(
    private val controller: SessionController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.cancelDeliveryBatch()
    }
}
