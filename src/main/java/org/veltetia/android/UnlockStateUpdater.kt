/*
 * A function object that forwards each PublicClientState to the profile store's updateState.
 */
package org.veltetia.android

import org.veltetia.core.PublicClientState

class UnlockStateUpdater(
    private val store: AndroidProfileStore
) : (PublicClientState) -> Unit {
    override fun invoke(state: PublicClientState) {
        store.updateState(state)
    }
}
