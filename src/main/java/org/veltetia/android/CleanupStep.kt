/*
 * Tears down after profile creation: closes the native handle unless it is zero, then
 * conditionally discards the newly created key.
 */
package org.veltetia.android

import org.veltetia.core.NativeBridge

internal fun KeystoreCustody.cleanupStep(
    handle: Long,
    createdKey: Boolean,
    persisted: Boolean,
    persistenceStarted: Boolean
) {
    if (handle != 0L) NativeBridge.close(handle)
    // A freshly created key is dropped only if storing the profile never began.
    if (createdKey && !persisted && !persistenceStarted) {
        discardUncommittedKey()
    }
}
