/*
 * Holds one recovery's devices, state, expiry and optional batch, all immutable.
 */
package org.veltetia.core

data class RecoveryInfo(
    val id: String,
    val enrollmentId: String,
    val targetDeviceId: String,
    val sourceDeviceIds: List<String>,
    val state: String,
    val expiresAt: Long,
    val batchId: String?,
)
