/*
 * Picks the enrollment step to show from a ClientView and decides whether a refresh may run. Both
 * only read the view and change nothing.
 */
package org.veltetia.android

import org.veltetia.core.ClientView

/** Selector puro del paso visible del enrolamiento. */
object EnrollmentSteps {
    private val RESTART_STATES = setOf("rejected", "expired", "blocked", "canceled")

    /** Devuelve el paso que requiere acción; null si ya está autenticado. */
    fun next(view: ClientView): EnrollmentStep? = when {
        // Checked first, so being authenticated wins over any enrollment state.
        view.authenticated -> null
        // A state in this set still means an enrollment exists, but it leads to RESTART.
        view.enrollmentState in RESTART_STATES -> EnrollmentStep.RESTART
        // Null means no enrollment yet; any other state, for example "pending_approval", falls
        // through to WAIT.
        view.enrollmentState == null -> EnrollmentStep.REQUEST
        else -> EnrollmentStep.WAIT
    }

    /** Sólo con un enrolamiento existente, sin autenticar y sin ninguna operación en curso. */
    fun canRefresh(view: ClientView): Boolean =
        !view.busy &&
            !view.authenticated &&
            view.enrollmentState != null
}
