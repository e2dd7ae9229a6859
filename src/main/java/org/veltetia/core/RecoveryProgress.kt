/*
 * Serializable progress record; all fields default, so missing keys decode to empty or null.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryProgress(
    val completedBatchIds: List<String> = emptyList(),
    val batchId: String? = null,
    val recoveryId: String? = null,
    val operationId: String? = null,
    val pending: PendingDeviceMutation? = null,
)
