/*
 * What the trace key's gestures do to the trace, and when the trace sheet shows. A tap switches
 * the trace on when it is off and opens the sheet; a long press switches it off (which clears it)
 * and closes the sheet.
 */
package org.veltetia.android

import org.veltetia.core.CryptoTrace

object TraceKey {
    /** Returns whether the sheet is to be open: always after a tap. */
    fun tap(trace: CryptoTrace): Boolean {
        if (!trace.enabled.value) trace.setEnabled(true)
        return true
    }

    /** Returns whether the sheet is to be open: never after a long press. */
    fun longPress(trace: CryptoTrace): Boolean {
        trace.setEnabled(false)
        return false
    }

    /** The sheet shows only while the trace is on and the sheet was opened. */
    fun sheetVisible(enabled: Boolean, open: Boolean): Boolean = enabled && open
}
