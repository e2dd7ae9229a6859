/*
 * Runs the polling reads one at a time on the controller's dispatcher, behind a single gate.
 * sessionRead wraps each read: it first obtains document authorization, then sorts failures. A 401
 * clears the session, an unrelated error passes through, and a lost session becomes
 * SessionExpiredException. background runs in NonCancellable, so a read that has started, and its
 * unlock, finish even if the caller is cancelled.
 */
package org.veltetia.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

const val SESSION_EXPIRED_MESSAGE = "La sesión de 15 minutos venció. Inicie sesión nuevamente."

val ClientView.allowsAutoRefresh: Boolean
    get() = !locked && !busy && (scope == null || scope == "normal")

internal suspend fun SessionController.pollEnrollment() {
    background { enrollment.poll(); publish(state.value.message) }
}

internal suspend fun SessionController.pollApprovals() = sessionRead { recoveryWorkflow.pollApprovals() }

suspend fun SessionController.listPendingEnrollments(personId: String? = null, cursor: String? = null): PendingEnrollmentPage? {
    // Stays null when background skips the read because of closing or a held gate.
    var page: PendingEnrollmentPage? = null
    sessionRead { page = recoveryWorkflow.pendingEnrollments(personId, cursor) }
    return page
}

internal suspend fun SessionController.pollDevices() = sessionRead { recoveryWorkflow.pollDevices() }

suspend fun SessionController.pollCases() = sessionRead { documentWorkflow.keepingMessage(documentWorkflow::listCases) }

suspend fun SessionController.pollDocuments() = sessionRead { documentWorkflow.keepingMessage(documentWorkflow::refreshDocuments) }

suspend fun SessionController.pollAccess() = sessionRead { documentWorkflow.keepingMessage(documentWorkflow::pollAccess) }

suspend fun SessionController.pollAccessRequests() = sessionRead { documentWorkflow.keepingMessage(documentWorkflow::listAccessRequests) }

internal suspend fun SessionController.pollEndorsements(documentId: String, version: Long) =
    sessionRead { documentWorkflow.endorsements.refresh(documentId, version) }

private suspend fun SessionController.sessionRead(read: () -> Unit) = background {
    // Records whether the poll began signed in, so the expiry notice appears only for a session
    // that was live.
    val wasAuthenticated = state.value.authenticated
    try {
        documentAuthorization()
        read()
    } catch (error: Exception) {
        // A 401 clears the session and rethrows the original HttpFailure, not
        // SessionExpiredException.
        if (error is HttpFailure && error.status == 401) { clearSession(); publish(state.value.message); throw error }
        publish(state.value.message)
        // A session that is still authenticated means the error is unrelated, so it propagates
        // unchanged.
        if (state.value.authenticated) throw error
        if (wasAuthenticated) publish(SESSION_EXPIRED_MESSAGE)
        throw SessionExpiredException()
    }
}

// Skips the read when the controller is closing or another read already holds the gate.
internal suspend fun SessionController.background(read: () -> Unit) {
    withContext(NonCancellable + dispatcher) {
        // tryLock makes an overlapping poll return at once instead of queueing, and closing is
        // checked again after the lock is taken.
        if (!closing.get() && gate.tryLock()) try {
            if (!closing.get()) read()
        } finally { gate.unlock() }
    }
}
