/*
 * Outcome of a trace step: finished, still pending, or failed.
 */
package org.veltetia.core

enum class TraceStatus { DONE, WAITING, FAILED }
