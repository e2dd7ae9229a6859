/*
 * Wraps completing the delivery batch as a suspend action that reports the given set of lost ids.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.SessionController

internal class CompleteBatch(
    private val controller: SessionController,
    private val lost: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag comes from the set itself: an empty set passes false, while a set such as {"x"}
        // passes true.
        controller.completeDeliveryBatch(lost, lost.isNotEmpty())
    }
}
