/*
 * Asks the controller to inspect the enrollment whose id is held in state, with surrounding
 * whitespace trimmed first.
 */
package org.veltetia.android

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

internal suspend fun inspectEnrollment(
    controller: SessionController,
    enrollmentId: MutableState<String>,
) {
    controller.inspectEnrollment(enrollmentId.value.trim())
}
