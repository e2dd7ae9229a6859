package org.veltetia.core

/** Elemento de un lote de entrega. */
data class DeliveryItemInfo(
    val id: String, val batchId: String, val documentId: String, val version: Long,
    val sourceDeviceId: String?, val targetDeviceId: String,
    val state: String, val role: String, val shareIndex: Int,
    val targetSigningKeyHash: String, val targetReceivingPublicKey: String,
)
