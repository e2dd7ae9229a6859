/*
 * Defines a validation exception whose message may be shown to users, and a require-style helper
 * that builds the message only on failure.
 */
package org.veltetia.core

/** Fallo de validación del cliente cuyo mensaje puede mostrarse al usuario. */
class ClientProblem(message: String) : IllegalArgumentException(message)

inline fun requireClient(condition: Boolean, message: () -> String) {
    if (!condition) throw ClientProblem(message())
}

/**
 * Only HttpFailure and ClientProblem messages reach the user; any other exception, or a null
 * message, yields fallback.
 */
fun userMessage(failure: Exception, fallback: String): String =
    when (failure) {
        is HttpFailure -> failure.message ?: fallback
        is ClientProblem -> failure.message ?: fallback
        else -> fallback
    }
