/*
 * Sends API requests through an HttpTransport under the profile's base URL plus /api/v1, adding
 * Authorization and Accept headers and enforcing size limits in both directions. call is the base
 * layer, json parses a reply and zeroes its buffer, and pages follows cursors through json. Reply
 * bodies are wiped with fill(0) on every failure path.
 */
package org.veltetia.core

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DocumentHttp(
    private val config: ProfileConfig,
    private val transport: HttpTransport,
    private val authorization: () -> String,
) {
    fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
        binaryResponse: Boolean = false,
    ): HttpReply {
        // Authorization and Accept are added after the caller's headers, so they replace any
        // same-named entries the caller passed.
        val request = headers + ("Authorization" to authorization()) + ("Accept" to if (binaryResponse) "application/octet-stream" else "application/json")
        // Request size limit in bytes; binary uploads and completion/activation bodies get larger ones.
        val requestLimit = if (headers["Content-Type"] == "application/octet-stream") {
            MAXIMUM_BINARY_BYTES
        } else if (
            path.startsWith("/delivery-batches/") && path.endsWith("/completion") ||
            path.startsWith("/enrollments/") && path.endsWith("/activation")
        ) {
            262_144
        } else {
            DEFAULT_JSON_REQUEST_BYTES
        }
        val reply = transport.requestBounded(
            method,
            config.apiUrl.trimEnd('/') + "/api/v1" + path,
            request,
            body,
            if (binaryResponse) MAXIMUM_BINARY_BYTES else 8_388_608,
            requestLimit,
        )
        try {
            // The authorization supplier is invoked again after the exchange; if it throws, or if
            // the status is outside 200..299, the reply body is wiped before the exception
            // propagates.
            authorization()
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
        action: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JsonObject {
        // A non-null action is sent as the Idempotency-Key header.
        val reply = call(method, path, body, if (action == null) headers else headers + ("Idempotency-Key" to action))
        try {
            return reply.json()
        } finally {
            reply.body.fill(0)
        }
    }

    fun pages(path: String): List<JsonObject> {
        var cursor: String? = null
        val cursors = HashSet<String>()
        val result = ArrayList<JsonObject>()
        do {
            val suffix = if (cursor == null) "?limit=100" else "?limit=100&cursor=" + URLEncoder.encode(cursor, "UTF-8")
            val page = json("GET", path + suffix)
            val items = page.getValue("items").jsonArray
            // Each page may hold at most 100 items and the total at most 10,000, so 100 full pages
            // pass and one more item fails.
            require(items.size <= 100 && result.size + items.size <= 10_000) { "Catálogo demasiado grande." }
            result += items.map { it.jsonObject }
            cursor = page["next_cursor"]?.jsonPrimitive?.content
            // A repeated cursor makes add return false, so require throws instead of letting the
            // loop cycle.
            if (cursor != null) require(cursor.length in 1..512 && cursors.add(cursor))
        } while (cursor != null)
        return result
    }

}
