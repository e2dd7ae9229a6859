/*
 * Exposes this store's updateState as a bound function reference for callbacks.
 */
package org.veltetia.android

import org.veltetia.core.PublicClientState

internal fun AndroidProfileStore.updateStateRef(): (PublicClientState) -> Unit {
    return ::updateState
}
