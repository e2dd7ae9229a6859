package org.veltetia.core

/** Lote de entrega entre dispositivos. */
data class DeliveryBatchInfo(
    val id: String, val sourceDeviceId: String?, val targetDeviceId: String,
    val recoveryId: String?, val state: String, val expiresAt: Long,
    val itemCount: Int, val hasMore: Boolean,
)
