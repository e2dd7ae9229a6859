/*
 * Stand-in for the maker's API server (test code, not the product): login and sessions,
 * enrolments with their state machine, HPKE challenge and proof, approvals, people, devices,
 * revocations, recoveries, operations and delivery batches between one person's devices.
 * Device-operation signatures are stored, not checked. Checked as the native stand-in
 * (stubs/native/SdocClient.kt) signs them: the login, the device's signature over
 * "SDOC-LOGIN-SIGNATURE-v1" ‖ the 166-byte SDLG challenge built in loginChallenge, and the
 * enrolment proof (StandInCa.challenge).
 */
package org.veltetia.stubs.server

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

class Enrollment(val id: String, val credential: ByteArray, val request: JsonObject, val expiresAt: Long) {
    val person = request.text("person_id")
    val device = request.text("device_id")
    val purpose = request.text("purpose")
    val replaces = request.optional("replaces_device_id")
    val spki = request.binary("signing_public_key_spki")
    val receivingKey = request.binary("receiving_public_key")
    var state = "pending_approval"
    var challenge: EnrollmentChallenge? = null
}

class Recovery(val id: String, val enrollment: String, val person: String, val target: String, val sources: List<String>, val expiresAt: Long, val operation: String) {
    var state = "pending"
    var batch: String? = null
}

/** A share of one version held by one device, from the manifest or from an accepted delivery. */
class Holding(val document: String, val version: Long, val person: String, val device: String, val role: String, val index: Int,
              val packet: ByteArray, val signer: String, val admittedAt: Long, val batch: String? = null, val item: String? = null)

class Batch(val id: String, val person: String, val source: String?, val target: String, val recovery: String?, val expiresAt: Long) {
    var state = "pending"
    val items = mutableListOf<String>()
    var hasMore = false
}

class Item(val id: String, val batch: Batch, val source: Holding, val target: String) {
    var state = "eligible"
    var packet: ByteArray? = null
    var signature: ByteArray? = null
    var actor: String? = null
    var action: String? = null
    var admittedAt = 0L
}

class IdentityRoutes(private val s: StandInServer) {
    val enrollments = linkedMapOf<String, Enrollment>()
    private val challenges = mutableMapOf<String, Pair<ByteArray, String>>()
    val recoveries = mutableMapOf<String, Recovery>()
    val batches = mutableMapOf<String, Batch>()
    val items = mutableMapOf<String, Item>()

    fun register() = with(s) {
        route("POST", "/auth/challenge", ::loginChallenge)
        route("POST", "/auth/session", ::login)
        route("DELETE", "/auth/session") { call -> call.user().revoked = true; ok(obj()) }
        route("PUT", "/enrollments/{}", ::enroll)
        route("GET", "/enrollments/{}", ::readEnrollment)
        route("POST", "/enrollments/{}/proof", ::prove)
        route("GET", "/enrollments", ::pending)
        route("POST", "/enrollments/{}/decision", ::decide)
        route("POST", "/enrollments/{}/activation", ::activate)
        route("GET", "/me") { call -> val me = call.user(); ok(obj("device_id" to me.device, "person" to personJson(person(me.person)))) }
        route("GET", "/people") { call -> call.normal(); page(call, people.values.map(::personJson)) }
        route("POST", "/people", ::registerPerson)
        route("GET", "/people/{}/devices") { call -> ownOrAdmin(call, call.parts[0]); page(call, devices.values.filter { it.person == call.parts[0] }.map(::deviceJson)) }
        route("GET", "/devices/{}") { call -> ok(deviceJson(ownDevice(call))) }
        route("POST", "/devices/{}/revocations", ::revoke)
        route("POST", "/recoveries", ::authorizeRecovery)
        route("GET", "/recoveries/{}") { call -> ok(recoveryJson(recovery(call))) }
        route("GET", "/operations/{}") { call -> call.user(); ok(operationJson(operations[call.parts[0]] ?: fail(404, "not_found"))) }
        route("POST", "/delivery-batches", ::createBatch)
        route("GET", "/delivery-batches/{}") { call -> ok(batchJson(batch(call))) }
        route("GET", "/delivery-batches/{}/items") { call -> val b = batch(call); page(call, b.items.map { itemJson(items.getValue(it), full = false) }) }
        route("GET", "/delivery-batches/{}/items/{}") { call -> ok(itemJson(item(call))) }
        route("PUT", "/delivery-batches/{}/items/{}", ::deliver)
        route("POST", "/delivery-batches/{}/items/{}/acknowledgment", ::acknowledge)
        route("POST", "/delivery-batches/{}/completion", ::complete)
        route("POST", "/delivery-batches/{}/cancellation") { call ->
            val b = batch(call)
            if (b.state == "pending") b.state = "canceled"
            ok(batchJson(b))
        }
    }

    // Login: a 166-byte SDLG challenge for a device, then its signature over label ‖ SDLG.
    private fun loginChallenge(call: Call): Reply {
        val device = s.devices[call.json.text("device_id")]?.takeIf { it.person == call.json.text("person_id") } ?: fail(401, "device_unknown")
        need(device.state in setOf("active", "provisioning"), 403, "device_inactive")
        val created = now()
        val challenge = ByteBuffer.allocate(166).put("SDLG".encodeToByteArray()).put(1).put(1).put(unhex(s.serviceId))
            .put(bytes(16)).put(bytes(32)).put(unhex(device.person)).put(unhex(device.id)).put(unhex(device.keyHash))
            .putLong(created).putLong(created + 120).array()
        challenges[b64(challenge)] = challenge to device.id
        return ok(obj("challenge" to challenge, "expires_at" to created + 120))
    }

    private fun login(call: Call): Reply {
        val (challenge, deviceId) = challenges.remove(call.json.text("challenge")) ?: fail(401, "challenge_invalid")
        need(now() < challenge.u64At(158), 401, "challenge_expired")
        val device = s.device(deviceId)
        need(s.ca.verify(device.spki, "SDOC-LOGIN-SIGNATURE-v1".encodeToByteArray() + challenge, call.json.binary("signature")), 401, "signature_invalid")
        val scope = when (device.state) { "active" -> "normal"; "provisioning" -> "provisioning"; else -> fail(403, "device_inactive") }
        val token = b64(bytes(32))
        val session = Session(token, device.person, device.id, scope, now() + s.sessionSeconds - 900).also { s.sessions[token] = it }
        return ok(obj("token_type" to "Bearer", "token" to token, "session" to obj(
            "person_id" to session.person, "device_id" to session.device, "scope" to scope,
            "created_at" to session.createdAt, "expires_at" to session.expiresAt)))
    }

    // Enrolment, device side: the capability is `Authorization: Enrollment <secret>`, kept as SHA3-256.
    private fun credential(call: Call): ByteArray =
        sha3(unb64(call.header("Authorization")?.takeIf { it.startsWith("Enrollment ") }?.removePrefix("Enrollment ") ?: fail(401, "credential_invalid")))

    private fun enrollment(call: Call): Enrollment {
        val e = enrollments[call.parts[0]] ?: fail(if (call.session == null) 401 else 404, "credential_invalid")
        if (call.session == null) need(MessageDigest.isEqual(e.credential, credential(call)), 401, "credential_invalid")
        else need(s.isAdmin(call.user()) || call.user().person == e.person, 403, "forbidden")
        if (e.state in setOf("pending_approval", "awaiting_recovery", "challenge_ready") && now() >= e.expiresAt) e.state = "expired"
        return e
    }

    private fun challenge(e: Enrollment) {
        e.state = "challenge_ready"
        e.challenge = s.ca.challenge(e.id, e.person, e.device, e.spki, e.receivingKey, e.expiresAt)
    }

    fun enrollmentJson(e: Enrollment): JsonObject {
        val device = s.devices[e.device]?.takeIf { it.enrollment == e.id && e.state in setOf("active", "provisioning") }
        return obj(
            "enrollment_id" to e.id, "request" to e.request, "state" to e.state, "expires_at" to e.expiresAt,
            "challenge" to e.challenge?.takeIf { e.state == "challenge_ready" }?.let {
                obj("expires_at" to it.expiresAt, "transcript" to it.transcript, "encapsulated_key" to it.enc, "ciphertext" to it.ciphertext)
            },
            "certificates" to device?.let(s::certificatesJson),
        )
    }

    private fun enroll(call: Call): Reply {
        val id = call.parts[0]
        enrollments[id]?.let { existing ->
            need(MessageDigest.isEqual(existing.credential, credential(call)), 401, "credential_invalid")
            need(existing.request == call.json)
            return ok(enrollmentJson(existing))
        }
        val e = Enrollment(id, credential(call), call.json, now() + 7 * 86400)
        val person = s.person(e.person)
        need(s.ca.scheme(e.spki) == person.scheme, 409, "signature_scheme_mismatch")
        need(e.receivingKey.size == 32, 400, "bad_request")
        need(e.device !in s.devices && enrollments.values.none { it.device == e.device && it.state !in FINAL }, 409, "device_exists")
        val own = s.devices.values.filter { it.person == e.person }
        when (e.purpose) {
            "initial" -> need(own.none { it.state in setOf("active", "provisioning") } &&
                enrollments.values.none { it.person == e.person && it.purpose == "initial" && it.state !in FINAL + "pending_approval" }, 409, "invitation_used")
            "link" -> need(own.any { it.state == "active" })
            "replace" -> need(own.any { it.id == e.replaces && it.state == "active" })
            "recover" -> {}
            else -> fail(400, "bad_request")
        }
        enrollments[id] = e
        // Bootstrap: the seeded admin's first device needs no other admin's approval.
        if (e.person == s.admin.id && e.purpose == "initial" && s.devices.values.none { s.people.getValue(it.person).admin }) challenge(e)
        return ok(enrollmentJson(e))
    }

    private fun readEnrollment(call: Call): Reply = ok(enrollmentJson(enrollment(call)))

    private fun prove(call: Call): Reply {
        need(call.session == null, 401, "credential_invalid")
        val e = enrollment(call)
        if (e.state != "challenge_ready") return ok(enrollmentJson(e))
        val challenge = e.challenge!!
        val secret = call.json.binary("challenge_secret")
        if (!MessageDigest.isEqual(secret, challenge.secret) || !s.ca.verify(e.spki, challenge.transcript + secret, call.json.binary("signature"))) {
            e.state = "blocked"
            return ok(enrollmentJson(e))
        }
        val (certificates, serials) = s.ca.issue(e.person, e.device, e.spki, e.receivingKey)
        e.state = if (e.purpose in setOf("replace", "recover")) "provisioning" else "active"
        val device = Device(e.device, e.person, e.request.text("label"), e.request.text("device_class"), e.state, e.spki, e.receivingKey, certificates, serials, e.id)
        s.devices[device.id] = device
        recoveries.values.firstOrNull { it.enrollment == e.id }?.let { r ->
            r.state = "ready"
            r.batch = newBatch(r.person, null, device.id, r).id
        }
        return ok(enrollmentJson(e))
    }

    private fun pending(call: Call): Reply {
        val me = call.user()
        val person = call.query["person_id"]
        need(s.isAdmin(me) || person == me.person, 403, "forbidden")
        val list = enrollments.values.filter { (person == null || it.person == person) && it.state == call.query["state"] && now() < it.expiresAt }.map {
            val p = s.people.getValue(it.person)
            JsonObject(enrollmentJson(it) + obj("person_kind" to p.kind, "person_display_name" to p.name, "signing_key_hash" to hex(sha3(it.spki))))
        }
        // Two a page by default (the client takes up to 50), so that paging through them is exercised.
        return s.page(call, list, 2)
    }

    private fun decide(call: Call): Reply {
        val me = call.user()
        val e = enrollment(call)
        need(s.isAdmin(me) || (me.person == e.person && e.purpose in setOf("link", "replace")), 403, "forbidden")
        need(e.state == "pending_approval")
        when (call.json.text("decision")) {
            "approve" -> if (e.purpose == "recover") e.state = "awaiting_recovery" else challenge(e)
            "reject" -> e.state = "rejected"
            else -> fail(400, "bad_request")
        }
        return ok(enrollmentJson(e))
    }

    private fun activate(call: Call): Reply {
        val me = call.user()
        val e = enrollments[call.parts[0]] ?: fail(404, "not_found")
        val device = s.device(e.device)
        need(me.device == device.id && device.state == "provisioning")
        val done = call.json.texts("completed_batch_ids").map { batches[it] ?: fail(409, "batch_invalid") }
        need(done.all { it.target == device.id && it.state in setOf("complete", "complete_with_losses") }, 409, "batch_invalid")
        need(call.json.flag("accept_losses") || done.none { it.state == "complete_with_losses" }, 409, "losses_not_accepted")
        // The whole inventory is checked: a recovery batch to this device still open refuses the cut-over.
        val open = recoveries.values.filter { it.enrollment == e.id }.mapNotNull { r -> r.batch?.let(batches::get) }
            .filter { b -> b.state == "pending" && b.items.any { items.getValue(it).state in setOf("eligible", "delivered") } }
        need(open.isEmpty(), 409, "batch_invalid")
        device.state = "active"
        e.state = "active"
        e.replaces?.let { s.devices[it] }?.let { s.revokeDevice(it, "replaced") }
        recoveries.values.filter { it.enrollment == e.id }.forEach { it.state = "completed" }
        return ok(s.operationJson(s.operation("activation", "activated")))
    }

    private fun registerPerson(call: Call): Reply {
        s.adminOnly(call.user())
        val j = call.json
        need(j.text("person_id") !in s.people, 409, "person_exists")
        val name = j.text("display_name").trim()
        need(name.isNotEmpty() && j.text("kind") in setOf("client", "lawyer") && j.long("signature_scheme") in 1..2, 400, "bad_request")
        val person = Person(j.text("person_id"), name, j.text("kind"), j.flag("verified"), admin = false, scheme = j.long("signature_scheme").toInt())
        s.people[person.id] = person
        return ok(s.personJson(person))
    }

    private fun ownOrAdmin(call: Call, person: String) = need(s.isAdmin(call.user()) || call.user().person == person, 403, "forbidden")
    private fun ownDevice(call: Call): Device = s.device(call.parts[0]).also { ownOrAdmin(call, it.person) }

    private fun revoke(call: Call): Reply {
        val device = ownDevice(call)
        val reason = call.json.text("reason")
        need(reason in setOf("lost", "compromise", "replaced", "expired"), 400, "bad_request")
        val admins = s.devices.values.filter { it.state == "active" && s.people.getValue(it.person).admin }
        need(admins != listOf(device), 409, "last_administrator_device")
        s.revokeDevice(device, reason)
        return ok(s.operationJson(s.operation("revocation", "revoked")))
    }

    private fun authorizeRecovery(call: Call): Reply {
        s.adminOnly(call.user())
        val j = call.json
        val e = enrollments[j.text("enrollment_id")] ?: fail(404, "not_found")
        need(e.purpose == "recover" && e.state == "awaiting_recovery")
        val sources = j.texts("source_device_ids")
        need(sources.size in 1..2 && sources.all { s.devices[it]?.person == e.person && it != e.device }, 422, "sources_invalid")
        sources.forEach { id ->
            s.devices.getValue(id).state = "disabled"
            s.sessions.values.filter { it.device == id }.forEach { it.revoked = true }
        }
        challenge(e)
        val r = Recovery(j.text("recovery_id"), e.id, e.person, e.device, sources.sorted(), j.long("expires_at"), s.operation("recovery", "challenge_issued").id)
        recoveries[r.id] = r
        return ok(recoveryJson(r))
    }

    private fun recovery(call: Call): Recovery = (recoveries[call.parts[0]] ?: fail(404, "not_found")).also { ownOrAdmin(call, it.person) }
    private fun recoveryJson(r: Recovery) = obj(
        "recovery_id" to r.id, "enrollment_id" to r.enrollment, "person_id" to r.person, "target_device_id" to r.target,
        "source_device_ids" to r.sources, "state" to r.state, "expires_at" to r.expiresAt, "batch_id" to r.batch, "operation_id" to r.operation,
    )

    // Delivery batches: one item per share a source holds that the target lacks.
    private fun createBatch(call: Call): Reply {
        val me = call.user()
        val j = call.json
        val target = s.device(j.text("target_device_id"))
        need(target.person == me.person, 403, "forbidden")
        val recovery = j.optional("recovery_id")?.let { recoveries[it] ?: fail(404, "not_found") }
        val source = j.optional("source_device_id")?.let(s::device)
        if (recovery != null) {
            need(recovery.target == target.id && recovery.state in setOf("pending", "ready"))
            recovery.batch?.let { batches[it] }?.takeIf { it.state == "pending" }?.state = "canceled"
        } else {
            need(source != null && source.person == me.person && source.state == "active" && target.state in setOf("active", "provisioning") && source.id != target.id)
        }
        val skip = j.optional("after_batch_id")?.let { batches[it] }?.items?.map { items.getValue(it).source }.orEmpty()
        val batch = newBatch(me.person, source?.id, target.id, recovery, skip)
        recovery?.batch = batch.id
        return ok(batchJson(batch))
    }

    private fun newBatch(person: String, source: String?, target: String, recovery: Recovery?, skip: List<Holding> = emptyList()): Batch {
        val batch = Batch(newId(), person, source, target, recovery?.id, now() + 86400)
        val sources = recovery?.sources ?: listOfNotNull(source)
        val held = s.docs.holdings.filter { it.device == target }.map { it.document to it.version }.toSet()
        val shares = s.docs.holdings.filter { it.device in sources && (it.document to it.version) !in held && it !in skip }
            .distinctBy { it.document to it.version }
        shares.take(4096).forEach { h -> Item(newId(), batch, h, target).also { items[it.id] = it; batch.items += it.id } }
        batch.hasMore = shares.size > 4096
        batches[batch.id] = batch
        return batch
    }

    private fun batch(call: Call): Batch = (batches[call.parts[0]] ?: fail(404, "not_found")).also {
        need(it.person == call.user().person, 403, "forbidden")
        if (it.state == "pending" && now() >= it.expiresAt) it.state = "expired"
    }
    private fun item(call: Call): Item {
        val batch = batch(call)
        return items[call.parts[1]]?.takeIf { it.batch == batch } ?: fail(404, "not_found")
    }

    private fun batchJson(b: Batch) = obj(
        "batch_id" to b.id, "person_id" to b.person, "source_device_id" to b.source, "target_device_id" to b.target, "recovery_id" to b.recovery,
        "state" to b.state, "expires_at" to b.expiresAt, "item_count" to b.items.size, "has_more" to b.hasMore,
    )

    private fun itemJson(i: Item, full: Boolean = true): JsonObject {
        val h = i.source
        val target = s.devices.getValue(i.target)
        val version = s.docs.version(h.document, h.version)
        val base = obj(
            "item_id" to i.id, "batch_id" to i.batch.id, "person_id" to i.batch.person, "document_id" to h.document, "version" to h.version,
            "source_device_id" to h.device, "target_device_id" to i.target, "state" to i.state, "role" to h.role, "share_index" to h.index,
            "target_certificates" to obj("signing_key_hash" to target.keyHash, "receiving_public_key" to target.receivingKey),
            "manifest_hash" to version.manifestHash, "distribution_id" to version.distribution,
        )
        if (!full) return base
        val evidence = obj(
            "recovery_id" to i.batch.recovery, "manifest" to version.manifest, "source_packet" to h.packet, "source_packet_hash" to hex(sha3(h.packet)),
            "source_admitted_at" to h.admittedAt, "source_signer_certificates" to s.certificatesJson(s.devices.getValue(h.signer)),
            "source_recipient_certificates" to s.certificatesJson(s.devices.getValue(h.device)),
        )
        return JsonObject(base + obj(
            "evidence" to evidence, "packet" to i.packet, "signature" to i.signature, "packet_hash" to i.packet?.let { hex(sha3(it)) },
            "delivery_actor_device_id" to i.actor, "delivery_action_id" to i.action,
            "delivery_actor_certificates" to i.actor?.let { s.certificatesJson(s.devices.getValue(it)) },
            "delivery_admitted_at" to i.admittedAt.takeIf { i.actor != null },
        ))
    }

    private fun deliver(call: Call): Reply {
        val me = call.user()
        val i = item(call)
        need(me.device == (if (i.batch.recovery != null) i.target else i.source.device), 403, "forbidden")
        need(i.batch.state == "pending" && i.state == "eligible")
        i.packet = call.json.binary("packet")
        i.signature = call.json.binary("signature")
        i.actor = me.device
        i.action = call.action ?: fail(400, "bad_request")
        i.admittedAt = now()
        i.state = "delivered"
        return ok(itemJson(i))
    }

    private fun acknowledge(call: Call): Reply {
        val i = item(call)
        need(call.user().device == i.target, 403, "forbidden")
        need(i.batch.state == "pending" && i.state == "delivered")
        need(call.json.text("packet_hash") == hex(sha3(i.packet!!)), 422, "packet_mismatch")
        i.state = "accepted"
        val h = i.source
        s.docs.holdings += Holding(h.document, h.version, h.person, i.target, h.role, h.index, i.packet!!, i.actor!!, i.admittedAt, i.batch.id, i.id)
        return ok(itemJson(i))
    }

    private fun complete(call: Call): Reply {
        val b = batch(call)
        need(call.user().device == b.target, 403, "forbidden")
        need(b.state == "pending")
        val accepted = call.json.texts("accepted_item_ids").toSet()
        val lost = call.json.texts("lost_item_ids").toSet()
        val processing = b.items.map(items::getValue).filter { it.state in setOf("eligible", "delivered", "accepted", "unavailable") }
        need(accepted.intersect(lost).isEmpty() && accepted + lost == processing.map { it.id }.toSet() &&
            processing.all { (it.state == "accepted") == (it.id in accepted) }, 409, "partition_mismatch")
        processing.filter { it.id in lost }.forEach { it.state = "lost" }
        b.state = if (lost.isEmpty()) "complete" else "complete_with_losses"
        return ok(batchJson(b))
    }

    companion object {
        val FINAL = setOf("rejected", "expired", "blocked", "canceled")
    }
}
