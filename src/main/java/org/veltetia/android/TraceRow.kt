/*
 * Models the rows of the flattened trace list, mixing flow headings and steps, each with a stable
 * key for list identity.
 */
package org.veltetia.android

import org.veltetia.core.TraceFlow
import org.veltetia.core.TraceStep

/** Una fila de la bitácora: un paso, o el encabezado del flujo al que pertenecen los pasos
 *  que le siguen. */
internal sealed interface TraceRow {
    /** La clave de la fila en la lista; el encabezado la toma del id de su primer paso. */
    val key: String

    /** El encabezado del flujo que empieza en el paso firstStepId. */
    data class Heading(val flow: TraceFlow, val firstStepId: Long) : TraceRow {
        /**
         * The prefixes keep a heading and a step built from the same id apart; for example, id 7
         * yields flow-7 and step-7.
         */
        override val key: String get() = "flow-$firstStepId"
    }

    data class Item(val step: TraceStep) : TraceRow {
        override val key: String get() = "step-${step.id}"
    }
}
