/*
 * Closed set of sync states; Backoff carries the failure count, the delay to wait and a
 * rate-limited flag.
 */
package org.veltetia.core

/** Estado de sincronizacion. */
sealed interface RefreshState {
    data object Refreshing : RefreshState
    data object Idle : RefreshState
    data object Paused : RefreshState
    data object SessionExpired : RefreshState
    data class Backoff(
        val failures: Int,
        val delayMillis: Long,
        val rateLimited: Boolean
    ) : RefreshState
}
