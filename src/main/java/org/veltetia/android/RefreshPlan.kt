/*
 * Pure functions map the shown destination and client view to the read that screen keeps
 * repeating, or null for none. destination hands the devices tab to devices. The other two helpers
 * decide whether a document request or an endorsement round is still open.
 */
package org.veltetia.android

import org.veltetia.core.AccessItem
import org.veltetia.core.ClientView
import org.veltetia.core.DocumentView
import org.veltetia.core.EndorsementSignerInfo
import org.veltetia.core.EndorsementStatus

/**
 * Decides which read a screen repeats on its own, so that flows which advance
 * only through a sync keep moving while the screen is shown.
 *
 * [AutoRead] names the screen's own read.
 */
internal object RefreshPlan {

    /* Enrollment states whose progress is followed by refreshing. */
    private val FOLLOWED_ENROLLMENT = setOf(
        "pending_approval",
        "issuing_challenge",
        "challenge_ready",
        "issuing_certificates",
        "awaiting_recovery",
    )

    fun destination(destination: ShellDestination, view: ClientView): AutoRead? = when (destination) {
        ShellDestination.INBOX -> AutoRead.INBOX
        ShellDestination.CASES -> AutoRead.CASES
        ShellDestination.DEVICES -> devices(view)
        ShellDestination.ADMIN -> AutoRead.APPROVALS
    }

    /** The destination-independent part of [destination]; only the `normal`
        scope gets the devices read. */
    fun devices(view: ClientView): AutoRead? = when {
        // Authentication is checked first, so an authenticated view never gets the enrollment read
        // even when its state is in the followed set.
        view.authenticated -> if (view.scope == "normal") AutoRead.DEVICES else null
        view.enrollmentState in FOLLOWED_ENROLLMENT -> AutoRead.ENROLLMENT
        else -> null
    }

    /** The id of the request presentation should be chasing, if any. */
    fun followedRequest(view: DocumentView, nowSeconds: Long): String? {
        // A pending request id wins outright; otherwise the selected request counts only while
        // pending and unexpired, e.g. expiresAt 100 with nowSeconds 100 already returns null.
        view.pendingRequestId?.let { return it }
        val request = view.selectedRequest ?: return null
        if (request.state != "pending" || request.expiresAt <= nowSeconds) return null
        return request.id
    }

    /** Whether someone else has yet to sign. */
    fun followsEndorsements(status: EndorsementStatus?, personId: String): Boolean {
        // A divergent status or an empty signer list means nothing to wait for, and the caller's
        // own unsigned entry never counts.
        if (status == null || status.divergence || status.signers.isEmpty()) return false
        return status.signers.any { it.personId != personId && !it.signed }
    }
}
