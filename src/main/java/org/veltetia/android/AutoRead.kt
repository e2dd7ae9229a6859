/*
 * Maps each auto-refreshed area to its polling interval, from 5 to 20 seconds.
 */
package org.veltetia.android

import org.veltetia.core.RefreshIntervals

/**
 * Automatic refresh cadence, one constant per area, in milliseconds.
 */
enum class AutoRead(val intervalMillis: Long) {
    ENROLLMENT(RefreshIntervals.FAST_MILLIS),

    DEVICES(RefreshIntervals.LIST_MILLIS),

    APPROVALS(RefreshIntervals.FAST_MILLIS),

    INBOX(RefreshIntervals.LIST_MILLIS),

    CASES(RefreshIntervals.LIST_MILLIS),

    OPENING(RefreshIntervals.FAST_MILLIS),
}
