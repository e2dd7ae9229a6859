/*
 * Asks the controller to authorize recovery for a candidate from the given sources. The identified
 * flag is read from state at call time.
 */
package org.veltetia.android

import androidx.compose.runtime.MutableState
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.SessionController

internal suspend fun authorizeRecovery(
    controller: SessionController,
    candidate: EnrollmentCandidate,
    sources: Set<String>,
    identified: MutableState<Boolean>,
) {
    controller.authorizeRecovery(candidate.id, sources, identified.value)
}
