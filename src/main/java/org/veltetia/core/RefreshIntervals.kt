/*
 * Millisecond delays for fast and list refreshes, plus the backoff ceiling.
 */
package org.veltetia.core

object RefreshIntervals {
    const val FAST_MILLIS = 5_000L
    const val LIST_MILLIS = 20_000L
    const val MAX_BACKOFF_MILLIS = 60_000L
}
