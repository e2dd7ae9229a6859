/*
 * Decides whether an identity without certificates was refused for a signature scheme mismatch,
 * and whether it can be discarded.
 */
package org.veltetia.android

import org.veltetia.core.ClientView
import org.veltetia.core.HttpFailure
import org.veltetia.core.PublicClientState

/** Decisions about an identity that has no certificates yet. */
internal object UnenrolledIdentity {
    /**
     * This is matched against the view's message by equality.
     */
    private val schemeMismatchMessage = HttpFailure(409, "signature_scheme_mismatch").message

    fun schemeRejected(view: ClientView): Boolean =
        !view.busy && !view.authenticated && view.message == schemeMismatchMessage

    fun discardable(state: PublicClientState): Boolean = state.certificates == null
}
