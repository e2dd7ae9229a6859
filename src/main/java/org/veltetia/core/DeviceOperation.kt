/*
 * Snapshot of one device operation: kind, state, stage, whether it can be retried, and an optional
 * error code.
 */
package org.veltetia.core

data class DeviceOperation(
    val id: String,
    val kind: String,
    val state: String,
    val stage: String,
    val retryable: Boolean,
    val errorCode: String?,
)
