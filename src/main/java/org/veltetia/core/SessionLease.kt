/*
 * Holds a 32-byte bearer token together with its scope and expiry. The token is checked against
 * both the wall clock and the monotonic clock and is zeroed when the lease closes. parse builds a
 * lease from a server reply only after it checks token type, identity, scope and timing. valid
 * closes the lease as soon as any check fails. revokeRemotely asks the server to end the session
 * and always closes the lease locally.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal class SessionLease private constructor(
    private val token: ByteArray,
    val scope: String,
    val expiresAt: Long,
    private val start: Long,
    private val duration: Long,
    private var lastWall: Long
) {
    private var closed = false

    // The wall clock must not move backwards and the monotonic clock bounds the lease lifetime.
    fun valid(clock: ClientClock): Boolean {
        val now = clock.seconds()
        val elapsed = clock.monotonicNanos() - start
        // Example: with lastWall 1300, a reading of now 1290 fails even if it is before expiresAt,
        // and elapsed must stay inside [0, duration).
        val active = !closed && now >= lastWall && now < expiresAt && elapsed in 0 until duration
        // lastWall only ratchets forward, so each call compares against the highest wall time seen
        // so far.
        lastWall = maxOf(lastWall, now)
        // Closing on failure sets closed, so once a check fails every later valid call returns
        // false.
        if (!active) close()
        return active
    }

    fun authorization(): String {
        // Throws IllegalStateException after close, so callers check valid first.
        check(!closed)
        return "Bearer ${Encoding.base64(token)}"
    }

    fun close() {
        token.fill(0)
        closed = true
    }

    fun revokeRemotely(config: ProfileConfig, transport: HttpTransport, clock: ClientClock): Boolean {
        return try {
            // An already invalid lease counts as revoked without a request.
            if (!valid(clock)) return true
            val reply = transport.request(
                "DELETE", config.apiUrl.trimEnd('/') + "/api/v1/auth/session",
                mapOf("Authorization" to authorization()), null
            )
            reply.body.fill(0)
            // A 2xx or 401 status yields true; any exception yields false.
            reply.status in 200..299 || reply.status == 401
        } catch (_: Exception) { false } finally {
            // Runs on every path, so the token is wiped even when the request throws.
            close()
        }
    }

    companion object {
        fun parse(reply: JsonObject, config: ProfileConfig, clock: ClientClock): SessionLease {
            require(reply.text("token_type") == "Bearer")
            val session = reply.objectAt("session")
            require(
                session.text("person_id") == config.personId &&
                    session.text("device_id") == config.deviceId
            )
            val scope = session.text("scope")
            require(scope in setOf("normal", "provisioning"))
            val created = session.number("created_at")
            val expires = session.number("expires_at")
            val now = clock.seconds()
            // The lease must last exactly 900 seconds, for example created 1000 and expires 1900.
            require(created in 1 until 4_102_444_800L && expires - created == 900L)
            require(now in created until expires) { "Reloj fuera del período de sesión." }
            val token = Encoding.base64(reply.text("token"), 32)
            try {
                require(token.size == 32)
                return SessionLease(
                    token, scope, expires, clock.monotonicNanos(),
                    (expires - now) * 1_000_000_000, now
                )
            } catch (error: Throwable) {
                // Wipes the decoded token before rethrowing, so a rejected reply leaves no key
                // material behind.
                token.fill(0)
                throw error
            }
        }
    }
}
