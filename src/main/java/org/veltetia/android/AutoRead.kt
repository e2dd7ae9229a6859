/*
 * Maps each auto-refreshed area to its polling interval, from 5 to 20 seconds.
 */
package org.veltetia.android

/**
 * Automatic refresh cadence, one constant per area, in milliseconds.
 */
enum class AutoRead(val intervalMillis: Long) {
    ENROLLMENT(5_000),

    DEVICES(20_000),

    APPROVALS(5_000),

    INBOX(20_000),

    CASES(20_000),

    OPENING(5_000),
}
