/*
 * Declares the transport contract and adds size limits on top of its single abstract request call.
 * It also provides helpers that read required JSON fields. requestBounded checks the outgoing body
 * first, then requestLimited sends the request and checks the reply.
 */
package org.veltetia.core

import java.io.IOException
import java.net.URISyntaxException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

interface HttpTransport {
    @Throws(IOException::class, URISyntaxException::class)
    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpReply

    /**
     * Like [request], but rejects a response above [maximumResponseBytes],
     * zeroing its body before reporting the error.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun requestLimited(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
    ): HttpReply {
        val reply = request(method, url, headers, body)
        if (reply.body.size > maximumResponseBytes) {
            reply.body.fill(0)
            // This is an IllegalArgumentException, not an IOException, so callers that catch only
            // I/O errors do not catch it.
            throw IllegalArgumentException("Respuesta demasiado grande.")
        }
        return reply
    }

    /**
     * Rejects a request body above [maximumRequestBytes] before it is sent,
     * then behaves like [requestLimited].
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun requestBounded(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
        maximumRequestBytes: Int,
    ): HttpReply {
        // A null body always passes. A 20 000-byte body against a 16 384-byte limit throws
        // IllegalArgumentException before anything is sent.
        require(body == null || body.size <= maximumRequestBytes)
        return requestLimited(method, url, headers, body, maximumResponseBytes)
    }

    fun cancel()
}

/** JSON request bodies remain tightly bounded. */
internal const val MAXIMUM_JSON_REQUEST_BYTES = 512 * 1024
internal const val MAXIMUM_BINARY_BYTES = 16_980_274
internal const val DEFAULT_RESPONSE_BYTES = 1_048_576
internal const val DEFAULT_JSON_REQUEST_BYTES = 16_384
internal const val READ_BUFFER_BYTES = 8_192

/**
 * A missing key throws NoSuchElementException, and a value that is not a primitive throws
 * IllegalArgumentException.
 */
fun JsonObject.text(key: String): String = getValue(key).jsonPrimitive.content

/**
 * Also throws when the content is not an integer, such as "1.5".
 */
fun JsonObject.number(key: String): Long = getValue(key).jsonPrimitive.long

fun JsonObject.objectAt(key: String): JsonObject = getValue(key).jsonObject
