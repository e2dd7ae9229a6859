/*
 * Closes the native handle held in the shared ref, and skips the close while it still holds zero.
 */
package org.veltetia.android

import kotlin.jvm.internal.Ref
import org.veltetia.core.NativeBridge

class UnlockCloseJob(
    private val handle: Ref.LongRef
) {
    fun run() {
        if (handle.element != 0L) NativeBridge.close(handle.element)
    }
}
