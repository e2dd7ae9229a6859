/*
 * Turns an authentication flag, an optional expiry and the current time into countdown text and a
 * warning flag. Every function goes through remaining, so "no session" and "expired" are treated
 * alike everywhere. expiresAt must use the same seconds scale as nowSeconds.
 */
package org.veltetia.android

/** What the shell shows about a timed session. */
internal object SessionCountdown {

    /**
     * Seconds left, or null when there is no session to count down. A deadline already in the past
     * clamps to zero rather than going negative.
     */
    fun remaining(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): Long? {
        if (!authenticated || expiresAt == null) return null
        return (expiresAt - nowSeconds).coerceAtLeast(0)
    }

    fun label(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): String {
        val left = remaining(authenticated, expiresAt, nowSeconds) ?: return "Sin sesión"
        if (left == 0L) return "Sesión vencida"
        // 125 seconds left gives 2 and 5, shown as "Sesión 02:05". Minutes are not capped, so 3600
        // shows 60:00.
        val minutes = left / 60
        val seconds = left % 60
        return "Sesión %02d:%02d".format(minutes, seconds)
    }

    /** "mm:ss", or null when there is no session or it has expired. */
    fun clock(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): String? {
        val left = remaining(authenticated, expiresAt, nowSeconds) ?: return null
        if (left == 0L) return null
        val minutes = left / 60
        val seconds = left % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /** True from [WARNING_SECONDS] seconds left down to one second. */
    fun endingSoon(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): Boolean {
        val left = remaining(authenticated, expiresAt, nowSeconds) ?: return false
        // With WARNING_SECONDS at 60, 60 left is true and 61 is false. 0 is false because expiry
        // is reported separately.
        return left in 1..WARNING_SECONDS
    }

    const val WARNING_SECONDS = 60L
}
