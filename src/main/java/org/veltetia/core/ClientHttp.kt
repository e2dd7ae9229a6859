/*
 * Sends API or CA requests through HttpTransport and rejects non-2xx replies as HttpFailure. call
 * hands the reply body to the caller and zeroes it only on failure, while json parses it and then
 * always zeroes it.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class ClientHttp(
    private val config: ProfileConfig,
    private val transport: HttpTransport,
    private val checkOpen: () -> Unit,
) {
    fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        authorization: String? = null,
        action: String? = null,
        ca: Boolean = false,
    ): HttpReply {
        checkOpen()
        val headers = mutableMapOf<String, String>()
        authorization?.let { headers["Authorization"] = it }
        action?.let { headers["Idempotency-Key"] = it }
        // Trailing slashes are trimmed so a base ending in '/' still gives a single slash before
        // api/v1; path is appended as given, so it should start with '/'.
        val url = (if (ca) config.caUrl else config.apiUrl)
            .trimEnd('/') + "/api/v1" + path
        val reply = transport.request(method, url, headers, body)
        try {
            // Rechecks after the blocking request, so a close that happens during the call
            // discards the reply and zeroes its body.
            checkOpen()
            if (reply.status !in 200..299) throw HttpFailure.from(reply)
            return reply
        } catch (failure: Throwable) {
            reply.body.fill(0)
            throw failure
        }
    }

    fun json(
        method: String,
        path: String,
        body: ByteArray? = null,
        authorization: String? = null,
        action: String? = null,
        ca: Boolean = false,
    ): JsonObject {
        val reply = call(method, path, body, authorization, action, ca)
        return try {
            reply.json()
        } finally {
            reply.body.fill(0)
        }
    }
}
