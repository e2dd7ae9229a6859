/*
 * Wraps accepting one item as a suspend action that passes only its batch id and item id, not its
 * target device.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.SessionController

internal class AcceptItem(
    private val controller: SessionController,
    private val item: DeliveryItemInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.acceptSelected(item.batchId, item.id)
    }
}
