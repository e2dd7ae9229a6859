/*
 * Maps the core trace enums to Spanish display text and to the shared StatusKind used for styling.
 * Every when is exhaustive and has no else branch. Adding an enum constant therefore fails
 * compilation until a label is added here.
 */
package org.veltetia.android

import org.veltetia.core.TraceFlow
import org.veltetia.core.TraceStatus

/** Los nombres en español y el tipo de estado con que se muestra cada paso. El texto de cada
 *  estado es fijo. */
internal object TraceLabels {
    const val TITLE = "Bitácora criptográfica"
    const val EMPTY = "Sin operaciones aún"

    /** Nombre visible del flujo. */
    fun flow(flow: TraceFlow): String = when (flow) {
        TraceFlow.INVITACION -> "Invitación"
        TraceFlow.ALTA -> "Alta"
        TraceFlow.APROBACION -> "Aprobación"
        TraceFlow.SESION -> "Sesión"
        TraceFlow.PUBLICAR -> "Publicar"
        TraceFlow.EVIDENCIA -> "Evidencia"
        TraceFlow.FIRMA -> "Firma"
        TraceFlow.ABRIR -> "Abrir"
    }

    /**
     * Gives the fixed text of each step status; the same status also chooses the StatusKind in
     * kind.
     */
    fun status(status: TraceStatus): String = when (status) {
        TraceStatus.DONE -> "Hecho"
        TraceStatus.WAITING -> "En espera"
        TraceStatus.FAILED -> "Falló"
    }

    /** El StatusKind que corresponde a cada estado del paso. */
    fun kind(status: TraceStatus): StatusKind = when (status) {
        TraceStatus.DONE -> StatusKind.VERIFIED
        TraceStatus.WAITING -> StatusKind.PENDING
        TraceStatus.FAILED -> StatusKind.FAILED
    }
}
