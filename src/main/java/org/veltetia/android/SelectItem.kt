/*
 * Wraps selecting a delivery item as a suspend action that passes only the item id, leaving out
 * its batch and target device.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.SessionController

internal class SelectItem(
    private val controller: SessionController,
    private val item: DeliveryItemInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.selectDeliveryItem(item.id)
    }
}
