/*
 * Stand-in for the maker's API server and CA (test code, not the product): one HTTPS server on
 * localhost that answers the client's /api/v1 requests for both roots (ProfileConfig.apiUrl and
 * caUrl), keeps everything in memory, seeds the first admin and the global policy, and prints that
 * admin's invitation link. Tests start it in-process with StandInServer.start(port, folder) and
 * point the client JVM at `trustStore` (javax.net.ssl.trustStore, password "changeit", PKCS12);
 * `main(port, folder)` does the same from a shell. Routes: StandInIdentity.kt, StandInDocuments.kt.
 */
package org.veltetia.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec

/** A refused request: the status and the `code` the client reads. */
class Refusal(val status: Int, val code: String) : RuntimeException(code)
internal fun fail(status: Int, code: String): Nothing = throw Refusal(status, code)
internal fun need(condition: Boolean, status: Int = 409, code: String = "state_conflict") { if (!condition) fail(status, code) }

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")
internal fun ok(json: JsonObject) = Reply(200, json.toString().encodeToByteArray())

/** Builds a JSON object, leaving out null values (the client wants absent keys, not null). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.filter { it.second != null }.associate { it.first to element(it.second) })
internal fun element(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is ByteArray -> JsonPrimitive(b64(value))
    is List<*> -> JsonArray(value.map(::element))
    else -> error("JSON value $value")
}
internal fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: fail(400, "bad_request")
internal fun JsonObject.optional(key: String): String? = if (key in this) text(key) else null
internal fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: fail(400, "bad_request")
internal fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: fail(400, "bad_request")
internal fun JsonObject.texts(key: String): List<String> = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: fail(400, "bad_request")
internal fun JsonObject.binary(key: String): ByteArray = try { unb64(text(key)) } catch (_: IllegalArgumentException) { fail(400, "bad_request") }

class Person(val id: String, val name: String, val kind: String, val verified: Boolean, val admin: Boolean, val scheme: Int)
class Device(
    val id: String, val person: String, val label: String, val deviceClass: String, var state: String,
    val spki: ByteArray, val receivingKey: ByteArray, val certificates: List<ByteArray>, val serials: List<BigInteger>,
    val enrollment: String,
) { val keyHash = hex(sha3(spki)) }
class Session(val token: String, val person: String, val device: String, val scope: String, val createdAt: Long) {
    val expiresAt = createdAt + 900
    var revoked = false
}
class Operation(val id: String, val kind: String, var state: String, var stage: String)

/** One request as the routes see it. */
class Call(val exchange: HttpExchange, val method: String, val path: String, val parts: List<String>, val query: Map<String, String>, val body: ByteArray) {
    var session: Session? = null
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else try { Json.parseToJsonElement(body.decodeToString()).jsonObject } catch (_: Exception) { fail(400, "bad_request") }
    }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val action: String? get() = header("Idempotency-Key")
    fun user(): Session = session ?: fail(401, "unauthenticated")
    fun normal(): Session = user().also { need(it.scope == "normal", 403, "scope_insufficient") }
}

private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

class StandInServer private constructor(val port: Int, val folder: File) {
    val ca = StandInCa()
    val serviceId: String = hex(bytes(32))
    val trustStore = File(folder, "stand-in-truststore.p12")
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://localhost:${server.address.port}"
    private val routes = mutableListOf<Route>()
    private val replays = mutableMapOf<String, Reply>()

    val people = linkedMapOf<String, Person>()
    val devices = linkedMapOf<String, Device>()
    val sessions = mutableMapOf<String, Session>()
    val operations = mutableMapOf<String, Operation>()
    var minThreshold = 1
    var maxLawyers = 16
    var globalRevision = 1L
    /** What is left of a new session; a test may shorten it (the session still spans 900 s, begun earlier). */
    var sessionSeconds = 900L
    /** A test may take the server down for one request: the next one this matches is answered 503. */
    var refuse: ((method: String, path: String) -> Boolean)? = null
    val admin = Person(newId(), "Administración", "lawyer", verified = true, admin = true, scheme = 1).also { people[it.id] = it }
    val identity = IdentityRoutes(this)
    val docs = DocumentRoutes(this)

    /** The seeded admin's invitation link (sdoc://alta?v=1&d=...). */
    val invitationLink: String get() = InvitationCodec.encode(Invitation(url, url, serviceId, admin.id, admin.scheme, ca.rootFingerprint, admin.name))

    init {
        server.httpsConfigurator = HttpsConfigurator(ca.tls(folder, trustStore))
        server.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
        server.createContext("/api/v1/") { exchange -> exchange.use { handle(it) } }
        route("GET", "/authorities") { ok(obj("root_der" to ca.rootDer, "intermediate_der" to ca.issuerDer)) }
        route("GET", "/crl") { Reply(200, ca.crl(), "application/pkix-crl") }
        identity.register()
        docs.register()
    }

    /** Registers a handler; `{}` in the path stands for one 32-hex identifier or number. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(path.replace("{}", "([0-9a-f]{1,64})")), handler)
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.removePrefix("/api/v1")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        val reply = try {
            synchronized(this) {
                if (refuse?.invoke(method, path) == true) { refuse = null; fail(503, "unavailable") }
                val (route, match) = routes.firstNotNullOfOrNull { r -> r.pattern.matchEntire(path)?.takeIf { r.method == method }?.let { r to it } }
                    ?: fail(404, "not_found")
                val call = Call(exchange, method, path, match.groupValues.drop(1), query, body)
                val authorization = call.header("Authorization").orEmpty()
                if (authorization.startsWith("Bearer ")) call.session = bearer(authorization.removePrefix("Bearer "))
                val key = call.action?.let { "${call.session?.device ?: authorization}|$method|$path|$it" }
                key?.let(replays::get) ?: route.handler(call).also { if (key != null && it.status in 200..299) replays[key] = it }
            }
        } catch (refusal: Refusal) {
            Reply(refusal.status, obj("code" to refusal.code).toString().encodeToByteArray())
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(500, obj("code" to "internal_error").toString().encodeToByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    private fun bearer(token: String): Session {
        val session = sessions[token] ?: fail(401, "session_invalid")
        val device = devices.getValue(session.device)
        need(!session.revoked && now() < session.expiresAt && device.state in setOf("active", "provisioning"), 401, "session_invalid")
        return session
    }

    fun person(id: String) = people[id] ?: fail(404, "not_found")
    fun device(id: String) = devices[id] ?: fail(404, "not_found")
    fun isAdmin(session: Session) = people.getValue(session.person).admin
    fun adminOnly(session: Session) = need(isAdmin(session), 403, "forbidden")

    fun personJson(p: Person) = obj("person_id" to p.id, "display_name" to p.name, "kind" to p.kind, "admin" to p.admin, "verified" to p.verified, "signature_scheme" to p.scheme)
    fun certificatesJson(d: Device) = obj("signing_certificate_der" to d.certificates[0], "receiving_certificate_der" to d.certificates[1])
    fun deviceJson(d: Device) = obj(
        "device_id" to d.id, "person_id" to d.person, "label" to d.label, "device_class" to d.deviceClass, "state" to d.state,
        "certificates" to JsonObject(obj("signing_key_hash" to d.keyHash, "receiving_public_key" to d.receivingKey) + certificatesJson(d)),
    )
    fun operation(kind: String, stage: String): Operation = Operation(newId(), kind, "succeeded", stage).also { operations[it.id] = it }
    fun operationJson(o: Operation) = obj("operation_id" to o.id, "kind" to o.kind, "state" to o.state, "stage" to o.stage, "retryable" to false)

    /** `{"items":[...], "next_cursor":...}`; the cursor is the next offset, left out on the last page. */
    fun page(call: Call, items: List<JsonObject>, size: Int = 100): Reply {
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, size) ?: size
        val from = call.query["cursor"]?.removePrefix("o")?.toIntOrNull() ?: 0
        val next = (from + limit).takeIf { it < items.size }?.let { "o$it" }
        return ok(obj("items" to items.drop(from).take(limit), "next_cursor" to next))
    }

    /** Ends a device: state, sessions, and both certificates on the CRL. */
    fun revokeDevice(device: Device, reason: String) {
        if (device.state == "revoked") return
        device.state = "revoked"
        sessions.values.filter { it.device == device.id }.forEach { it.revoked = true }
        ca.revoke(device.serials, reason)
        if (reason == "compromise") docs.hold(device.id)
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1:[port] (0 = a free port), writing its trust store into [folder]. */
        fun start(port: Int = 0, folder: File): StandInServer = StandInServer(port, folder).also { it.server.start() }

        /**
         * Points this JVM at the stand-in's trust store: the javax.net.ssl.trustStore settings, and the
         * default HttpsURLConnection socket factory made from the same file, since the JDK reads the
         * settings only once (the TLS certificate stays the same for one folder).
         */
        fun trust(server: StandInServer) {
            System.setProperty("javax.net.ssl.trustStore", server.trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", StandInCa.TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val store = KeyStore.getInstance("PKCS12").apply { server.trustStore.inputStream().use { load(it, StandInCa.TRUST_STORE_PASSWORD.toCharArray()) } }
            val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) }.socketFactory)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "target/stand-in-server"))
            println("API y CA: ${server.url}/api/v1")
            println("Almacén de confianza: ${server.trustStore.absolutePath} (PKCS12, contraseña ${StandInCa.TRUST_STORE_PASSWORD})")
            println(server.invitationLink)
        }
    }
}
