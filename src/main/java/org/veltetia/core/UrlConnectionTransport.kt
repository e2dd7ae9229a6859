/*
 * Performs one blocking HTTPS request at a time and returns the status, the body and any
 * Retry-After header. request applies a 1,048,576-byte response cap, and requestLimited picks the
 * request-body cap from Content-Type. Both delegate to requestBounded, which validates the limits
 * and configures the connection. The active reference exposes the in-flight connection to cancel.
 */
package org.veltetia.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/** Blocking standard-library HTTPS transport with redirects disabled. */
class UrlConnectionTransport : HttpTransport {
    /**
     * Null when idle; set by requestBounded and read by cancel.
     */
    private val active = AtomicReference<HttpURLConnection?>()

    @Throws(IOException::class, URISyntaxException::class)
    override fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpReply = requestLimited(method, url, headers, body, DEFAULT_RESPONSE_BYTES)

    @Throws(IOException::class, URISyntaxException::class)
    override fun requestLimited(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
    ): HttpReply {
        // Octet-stream bodies get the large cap and all others 16,384 bytes, which stays within
        // requestBounded's 524,288-byte rule.
        val declaredRequestLimit =
            if (headers["Content-Type"] == "application/octet-stream") {
                MAXIMUM_BINARY_BYTES
            } else {
                DEFAULT_JSON_REQUEST_BYTES
            }
        return requestBounded(
            method,
            url,
            headers,
            body,
            maximumResponseBytes,
            declaredRequestLimit,
        )
    }

    @Throws(IOException::class, URISyntaxException::class)
    override fun requestBounded(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
        maximumRequestBytes: Int,
    ): HttpReply {
        // Violations throw IllegalArgumentException before any connection is opened.
        require(maximumResponseBytes in 1..MAXIMUM_BINARY_BYTES)
        require(maximumRequestBytes in 1..MAXIMUM_BINARY_BYTES)
        val uri = URI(url)
        // Only https URLs without user info are accepted; the HttpsURLConnection cast relies on
        // this.
        require(uri.scheme == "https" && uri.userInfo == null)
        val connection = uri.toURL().openConnection() as HttpsURLConnection
        // Overlapping calls on one instance fail with IllegalStateException.
        check(active.compareAndSet(null, connection))
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json, application/pkix-crl")
            // Caller headers may replace Accept; for example, a POST with Content-Type text/plain
            // is still sent as application/json.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val preservesContentType = headers["Content-Type"] == "application/octet-stream"
            val mayCarryBody = body != null || method in listOf("POST", "PUT", "PATCH")
            if (!preservesContentType && mayCarryBody) {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            if (body != null) {
                require(body.size <= maximumRequestBytes)
                // A non-octet-stream body is refused whenever its cap exceeds 524,288 bytes,
                // however small the body is.
                require(preservesContentType || maximumRequestBytes <= MAXIMUM_JSON_REQUEST_BYTES)
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            return connection.readReply(maximumResponseBytes)
        } finally {
            // Clears the slot only if it still holds this connection.
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun HttpsURLConnection.readReply(maximumResponseBytes: Int): HttpReply {
        val status = responseCode
        // Statuses of 400 and up read the error stream, which may be null and then leaves the body
        // empty.
        val stream = if (status < 400) inputStream else errorStream
        val output = ByteArrayOutputStream()
        stream?.use { input ->
            val buffer = ByteArray(READ_BUFFER_BYTES)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // Checked before writing: with a 10,000-byte cap, 8,192 bytes already
                    // collected plus a 2,000-byte read fails.
                    require(output.size() + read <= maximumResponseBytes) { "Respuesta demasiado grande." }
                    output.write(buffer, 0, read)
                }
            } finally {
                // Zeroed even when reading throws.
                buffer.fill(0)
            }
        }
        // Retry-After is the only response header passed on.
        val retryAfter = getHeaderField("Retry-After")
        return HttpReply(
            status,
            output.toByteArray(),
            retryAfter?.let { mapOf("Retry-After" to it) } ?: emptyMap(),
        )
    }

    /**
     * Aborts the in-flight request from another thread and does nothing when idle.
     */
    override fun cancel() {
        active.get()?.disconnect()
    }
}
