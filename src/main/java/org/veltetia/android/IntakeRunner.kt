/*
 * Wraps InvitationIntake so that at most one intake step runs in the given scope at a time. Every
 * entry point goes through run, which cancels the previous job before launching the next. The job
 * field is the only state shared between calls.
 */
package org.veltetia.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Ejecución cancelable de la recepción sobre UNA entrada pegada/entregada.
 * Una entrada nueva ANULA la anterior. [discard] cancela la ejecución en
 * curso y limpia la recepción.
 */
class IntakeRunner(
    private val scope: CoroutineScope,
    private val intake: InvitationIntake,
) {
    private var job: Job? = null

    /** Entregue externo: solo procesa si [InvitationIntake.startsLink] lo acepta. */
    fun receiveLink(text: String, replayed: Boolean) {
        // A rejected link is dropped without cancelling the job that is currently running.
        if (intake.startsLink(text, replayed)) run { intake.receive(text) }
    }

    /** Recepción de texto pegado o entregue ya autorizado para procesar. */
    fun receive(text: String) = run { intake.receive(text) }

    /** Reanuda lo que quedó guardado, si hay algo que procesar. */
    fun restore(saved: IntakeSnapshot) {
        // A null from restore means there is nothing to resume, so no job is launched.
        val code = intake.restore(saved) ?: return
        receive(code)
    }

    /** Reintento de la recepción. */
    fun retry() = run { intake.retry() }

    /** Anulación explícita: cancela la ejecución en curso y limpia la recepción. */
    fun discard() {
        // Cancellation of the running step is requested before the intake is cleared.
        job?.cancel()
        intake.clear()
    }

    private fun run(step: suspend () -> Unit) {
        // Cancela la ejecución anterior antes de lanzar la nueva.
        job?.cancel()
        job = scope.launch { step() }
    }
}
