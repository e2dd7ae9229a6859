/*
 * Sends the approve-or-reject choice for a candidate to the controller, with its id, signing key
 * hash and receiving public key.
 */
package org.veltetia.android

import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.SessionController

internal suspend fun decideEnrollment(
    controller: SessionController,
    candidate: EnrollmentCandidate,
    approve: Boolean,
) {
    controller.decideEnrollment(
        candidate.id,
        candidate.signingKeyHash,
        candidate.receivingPublicKey,
        approve,
    )
}
