/*
 * Turns a rejected HTTP reply into an exception whose text is built locally. from reads the
 * status, an allow-listed problem code from the JSON body and a bounded Retry-After value. The
 * constructor passes status and code to message. finalRefusal lets retry logic tell permanent
 * refusals from transient ones.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonPrimitive

/**
 * API rejection. Carries only the HTTP status plus an allow-listed problem
 * [code], if any: the server's free-text problem body is never retained and
 * the message is generated locally from status and code alone.
 */
class HttpFailure internal constructor(
    val status: Int,
    val code: String? = null,
    val retryAfterSeconds: Long? = null,
) : Exception(message(status, code)) {
    /** True only for non-transient 4xx refusals: automatic retries must stop. */
    internal val finalRefusal: Boolean
        get() = status in 400..499 && status !in listOf(401, 408, 429)

    companion object {
        fun from(reply: HttpReply): HttpFailure =
            HttpFailure(reply.status, problemCode(reply), retryAfter(reply))

        // Only a short run of digits is accepted, capped at one hour;
        // an absent or malformed value yields null.
        private fun retryAfter(reply: HttpReply): Long? =
            reply.headers.entries.firstOrNull { (name, _) -> name.equals("Retry-After", ignoreCase = true) }
                ?.value?.trim()
                ?.takeIf { RETRY_AFTER.matches(it) }
                ?.toLong()
                ?.coerceAtMost(RETRY_AFTER_MAX_SECONDS)

        // The problem code is strictly allow-listed (bounded, a-z and
        // underscore): free text can never reach the user interface.
        private fun problemCode(reply: HttpReply): String? {
            // A body over 4 096 bytes is never parsed, so a large error page yields no code.
            if (reply.body.size > PROBLEM_MAX_BYTES) return null
            return try {
                (reply.json()["code"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.takeIf { PROBLEM_CODE.matches(it) }
            } catch (e: Exception) {
                // A body that is not JSON, a root that is not an object and any other parse
                // failure all give no code.
                null
            }
        }

        // Only four codes have their own text. Any other allow-listed code gets the generic status
        // message but is still kept in code.
        private fun message(status: Int, code: String?): String = when (code) {
            "last_administrator_device" -> "No se puede retirar el último equipo activo de un administrador."
            "last_administrator" -> "No se puede desactivar ni quitar la verificación del último administrador."
            "direct_sharing" -> "Esta versión está en modo directo: se abre sin solicitud ni aportaciones."
            "signature_scheme_mismatch" ->
                "El esquema de firma de la configuración no es el de la persona. Pida al administrador la configuración corregida."
            else -> "La API rechazó la solicitud (HTTP $status)."
        }
    }
}

private const val PROBLEM_MAX_BYTES = 4_096
private const val RETRY_AFTER_MAX_SECONDS = 3_600L
private val PROBLEM_CODE = Regex("[a-z_]{1,64}")
/**
 * "7200" becomes 3600, while "12345" or an HTTP date fails this pattern and gives null.
 */
private val RETRY_AFTER = Regex("[0-9]{1,4}")
