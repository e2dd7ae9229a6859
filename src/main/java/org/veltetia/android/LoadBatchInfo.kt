/*
 * Wraps reloading a batch that is already held as a DeliveryBatchInfo, passing its id unchanged
 * and untrimmed, unlike the text-state load.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.DeliveryBatchInfo
import org.veltetia.core.SessionController

internal class LoadBatchInfo(
    private val controller: SessionController,
    private val batch: DeliveryBatchInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.loadDeliveryBatch(batch.id)
    }
}
