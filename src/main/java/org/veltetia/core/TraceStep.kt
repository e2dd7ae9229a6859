/*
 * One recorded step: its flow, shown fields, status and optional duration in microseconds.
 */
package org.veltetia.core

data class TraceStep(
    val id: Long,
    val flow: TraceFlow,
    val title: String,
    val primitive: String,
    val standard: String?,
    val status: TraceStatus,
    val fields: List<TraceField>,
    val durationMicros: Long?,
)
