/*
 * Wraps delivering one item as a suspend action that hands its batch id, item id and target device
 * id to the controller.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.SessionController

internal class DeliverItem(
    private val controller: SessionController,
    private val item: DeliveryItemInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.deliverSelected(item.batchId, item.id, item.targetDeviceId)
    }
}
