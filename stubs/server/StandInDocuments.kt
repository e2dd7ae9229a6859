/*
 * Stand-in for the maker's API server (test code, not the product): cases with their revisions
 * and policies (If-Match), the global policy, encryption/access/verification contexts, SDEV uploads
 * and versions, access requests with decisions and contributions, and endorsements. It reads only
 * the fixed offsets of the SDEV/SDMF, SDAR, SDAC and SDEN records; their signatures are stored,
 * not checked.
 */
package org.veltetia.stubs.server

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonObject

class Policy(val client: String, val lawyers: List<String>, val threshold: Int, val mode: String)
class Case(val id: String, var code: String, var manager: String, var policy: Policy) {
    var revision = 1L
    var policyRevision = 1L
    var permissionRevision = 1L
}
class Document(val id: String, val case: String, val owner: String) { var current = 0L }
class Recipient(val person: String, val device: String, val role: String, val index: Int, val packet: ByteArray)
class Version(
    val document: String, val number: Long, val envelope: ByteArray, val manifest: ByteArray, val mode: String, val threshold: Int,
    val uploader: String, val recipients: List<Recipient>, val admittedAt: Long,
) {
    val manifestHash = hex(sha3(manifest))
    val envelopeHash = hex(sha3(envelope))
    val distribution = manifest.hexAt(39, 55)
    var state = "current"
}
class AccessRequest(
    val id: String, val version: Version, val person: String, val device: String, val intent: String, val signed: ByteArray,
    val intentSignature: ByteArray, val action: String, val case: String, val permissionRevision: Long, val createdAt: Long, val expiresAt: Long,
) {
    var state = "pending"
    val decisions = linkedMapOf<String, Pair<String, String>>()
    val contributions = mutableMapOf<String, ByteArray>()
}
class Endorsement(val person: String, val device: String, val role: String, val profile: Int, val signed: ByteArray, val time: Long) {
    val commit: String = signed.hexAt(187, 219)
}

class DocumentRoutes(private val s: StandInServer) {
    val cases = linkedMapOf<String, Case>()
    val documents = linkedMapOf<String, Document>()
    val versions = mutableMapOf<Pair<String, Long>, Version>()
    val holdings = mutableListOf<Holding>()
    private val uploads = mutableMapOf<String, Pair<String, JsonObject>>()
    private val requests = linkedMapOf<String, AccessRequest>()
    private val endorsements = mutableMapOf<Pair<String, Long>, MutableMap<String, Endorsement>>()

    fun register() = with(s) {
        route("GET", "/cases") { call -> val me = call.normal(); page(call, cases.values.filter { visible(me, it) }.map(::caseJson)) }
        route("GET", "/cases/{}") { call -> ok(caseJson(case(call))) }
        route("POST", "/cases", ::createCase)
        route("PATCH", "/cases/{}", ::patchCase)
        route("PUT", "/cases/{}/policy", ::putPolicy)
        route("GET", "/policies/global") { call -> call.normal(); ok(globalJson()) }
        route("PUT", "/policies/global", ::putGlobal)
        route("GET", "/cases/{}/encryption-context", ::encryptionContext)
        route("GET", "/cases/{}/documents") { call -> val c = case(call); page(call, documents.values.filter { it.case == c.id }.map(::documentJson)) }
        route("POST", "/cases/{}/documents") { call -> upload(call, case(call), null) }
        route("POST", "/documents/{}/versions") { call -> val d = document(call); upload(call, cases.getValue(d.case), d) }
        route("GET", "/uploads/{}") { call ->
            ok(uploads[call.parts[0]]?.takeIf { it.first == call.normal().device }?.second ?: fail(404, "not_found"))
        }
        route("GET", "/documents/{}") { call -> ok(documentJson(document(call))) }
        route("GET", "/documents/{}/versions/{}/access-context", ::accessContext)
        route("GET", "/documents/{}/versions/{}/verification-context", ::verificationContext)
        route("GET", "/documents/{}/versions/{}/envelope") { call -> Reply(200, version(call).envelope, "application/octet-stream") }
        route("POST", "/access-requests", ::requestAccess)
        route("GET", "/access-requests") { call ->
            val me = call.normal()
            page(call, requests.values.filter { it.person == me.person || me.person in it.decisions }.map(::accessJson))
        }
        route("GET", "/access-requests/{}") { call -> ok(accessJson(request(call))) }
        route("PUT", "/access-requests/{}/contributions/{}", ::contribute)
        route("GET", "/access-requests/{}/contributions/{}") { call ->
            val r = request(call)
            need(r.device == call.normal().device, 403, "forbidden")
            val signed = r.contributions[call.parts[1]] ?: fail(404, "not_found")
            ok(obj("person_id" to call.parts[1], "device_id" to r.decisions.getValue(call.parts[1]).first, "signed_contribution" to signed))
        }
        route("PUT", "/access-requests/{}/decisions/{}") { call ->
            val r = pendingRequest(call, call.parts[1])
            need(call.json.text("decision") == "decline", 400, "bad_request")
            r.decisions[call.parts[1]] = r.decisions.getValue(call.parts[1]).first to "declined"
            ok(accessJson(r))
        }
        route("POST", "/access-requests/{}/cancellation") { call -> finish(call, "canceled") }
        route("POST", "/access-requests/{}/completion") { call -> finish(call, "completed") }
        route("GET", "/documents/{}/versions/{}/endorsements") { call -> ok(endorsementsJson(version(call))) }
        route("PUT", "/documents/{}/versions/{}/endorsements/{}", ::endorse)
    }

    // Cases and policies.
    private fun persons(c: Case) = listOf(c.policy.client) + c.policy.lawyers
    private fun visible(me: Session, c: Case) = s.isAdmin(me) || me.person in persons(c)
    private fun case(call: Call): Case = (cases[call.parts[0]] ?: fail(404, "not_found")).also { need(visible(call.normal(), it), 403, "forbidden") }
    private fun ifMatch(call: Call, revision: Long) {
        val tag = call.header("If-Match") ?: fail(428, "precondition_required")
        need(tag == "\"r-$revision\"", 412, "precondition_failed")
    }

    private fun policyJson(p: Policy) = obj("client_person_id" to p.client, "lawyer_person_ids" to p.lawyers, "threshold" to p.threshold, "sharing_mode" to p.mode)
    private fun caseJson(c: Case) = obj(
        "case_id" to c.id, "code" to c.code, "revision" to c.revision, "archived" to false, "manager_person_id" to c.manager,
        "policy" to obj("revision" to c.policyRevision, "participants" to policyJson(c.policy)),
    )
    private fun globalJson() = obj("min_threshold" to s.minThreshold, "max_lawyers" to s.maxLawyers, "revision" to s.globalRevision)

    private fun policy(j: JsonObject): Policy {
        val p = Policy(j.text("client_person_id"), j.texts("lawyer_person_ids"), j.long("threshold").toInt(), j.text("sharing_mode"))
        need(p.mode in setOf("joint", "direct") && p.client !in p.lawyers && p.lawyers.distinct().size == p.lawyers.size &&
            p.lawyers.size in 1..s.maxLawyers && p.threshold in 1..p.lawyers.size && (p.mode == "direct" || p.threshold >= s.minThreshold) &&
            s.people[p.client]?.kind == "client" && p.lawyers.all { s.people[it]?.kind == "lawyer" }, 422, "policy_rejected")
        return p
    }

    private fun createCase(call: Call): Reply {
        s.adminOnly(call.normal())
        val j = call.json
        need(j.text("case_id") !in cases && cases.values.none { it.code == j.text("code") }, 409, "case_exists")
        val p = policy(j["policy"] as? JsonObject ?: fail(400, "bad_request"))
        need(j.text("manager_person_id") in p.lawyers, 422, "policy_rejected")
        val c = Case(j.text("case_id"), j.text("code"), j.text("manager_person_id"), p)
        cases[c.id] = c
        return ok(caseJson(c))
    }

    private fun patchCase(call: Call): Reply {
        val c = case(call)
        val me = call.normal()
        need(s.isAdmin(me) || me.person == c.manager, 403, "forbidden")
        ifMatch(call, c.revision)
        call.json.optional("manager_person_id")?.takeIf { it != c.manager }?.let {
            s.adminOnly(me)
            need(it in c.policy.lawyers, 422, "policy_rejected")
            c.manager = it
        }
        call.json.optional("code")?.let {
            need(cases.values.none { other -> other !== c && other.code == it }, 409, "case_exists")
            c.code = it
        }
        c.revision++
        return ok(caseJson(c))
    }

    private fun putPolicy(call: Call): Reply {
        val c = case(call)
        val me = call.normal()
        need(s.isAdmin(me) || me.person == c.manager, 403, "forbidden")
        ifMatch(call, c.policyRevision)
        val p = policy(call.json)
        need(c.manager in p.lawyers, 422, "policy_rejected")
        need(p.mode == c.policy.mode || p.mode == "joint" || s.isAdmin(me), 403, "forbidden")
        c.policy = p
        c.policyRevision++
        c.revision++
        c.permissionRevision++
        versions.values.filter { documents.getValue(it.document).case == c.id && it.state == "current" }.forEach { it.state = "policy_stale" }
        return ok(caseJson(c))
    }

    private fun putGlobal(call: Call): Reply {
        s.adminOnly(call.normal())
        ifMatch(call, s.globalRevision)
        val min = call.json.long("min_threshold").toInt()
        val max = call.json.long("max_lawyers").toInt()
        need(max in 1..255 && min in 1..max, 422, "policy_rejected")
        s.minThreshold = min
        s.maxLawyers = max
        s.globalRevision++
        return ok(globalJson())
    }

    /** Active devices of a person, at most one per device class. */
    private fun activeDevices(person: String) = s.devices.values.filter { it.person == person && it.state == "active" }.distinctBy { it.deviceClass }.take(2)

    private fun encryptionContext(call: Call): Reply {
        val c = case(call)
        need(call.normal().person in persons(c), 403, "forbidden")
        val p = c.policy
        val valid = p.lawyers.size <= s.maxLawyers && (p.mode == "direct" || p.threshold >= s.minThreshold)
        val participants = persons(c).mapIndexed { index, person ->
            obj("person_id" to person, "kind" to if (index == 0) "client" else "lawyer", "share_index" to maxOf(index, 1),
                "devices" to activeDevices(person).map(s::deviceJson))
        }
        return ok(obj(
            "case_id" to c.id, "case_revision" to c.revision, "expires_at" to now() + 90,
            "policy" to obj("state" to if (valid) "valid" else "blocked", "participants" to policyJson(p), "min_threshold" to s.minThreshold, "max_lawyers" to s.maxLawyers),
            "participants" to participants,
        ))
    }

    // Documents and uploads.
    private fun documentJson(d: Document) = obj("document_id" to d.id, "case_id" to d.case, "owner_person_id" to d.owner, "current_version" to d.current)
    private fun document(call: Call): Document = (documents[call.parts[0]] ?: fail(404, "not_found")).also {
        need(visible(call.normal(), cases.getValue(it.case)), 403, "forbidden")
    }
    fun version(document: String, number: Long) = versions[document to number] ?: fail(404, "not_found")
    private fun version(call: Call): Version = version(document(call).id, call.parts[1].toLongOrNull() ?: fail(404, "not_found"))

    private fun upload(call: Call, c: Case, existing: Document?): Reply {
        val me = call.normal()
        val action = call.action ?: fail(400, "bad_request")
        need(me.person in persons(c), 403, "forbidden")
        need(call.header("Sdoc-Case-Revision") == c.revision.toString(), 409, "case_revision_stale")
        val sdev = call.body
        need(sdev.size >= 148 && sdev.copyOfRange(0, 4).decodeToString() == "SDEV", 422, "envelope_invalid")
        val length = ByteBuffer.wrap(sdev, 15, 4).int
        need(length >= 129 && 19 + length <= sdev.size, 422, "envelope_invalid")
        val manifest = sdev.copyOfRange(19, 19 + length)
        val documentId = manifest.hexAt(15, 31)
        val number = manifest.u64At(31)
        need(existing?.let { it.id == documentId && it.owner == me.person && number == it.current + 1 } ?: (documentId !in documents && number == 1L), 409, "version_conflict")
        need(manifest.hexAt(71, 87) == me.device, 422, "envelope_invalid")
        val count = (manifest[120].toInt() and 0xff) + 1
        var offset = 19 + length + 28 + manifest.u64At(121).toInt()
        val recipients = List(count) { i ->
            val at = 129 + 98 * i
            val size = ByteBuffer.wrap(sdev, offset, 2).short.toInt() and 0xffff
            val packet = sdev.copyOfRange(offset + 2, offset + 2 + size).also { offset += 2 + size }
            Recipient(manifest.hexAt(at, at + 16), manifest.hexAt(at + 16, at + 32), if (manifest[at + 96].toInt() == 1) "client" else "lawyer", manifest[at + 97].toInt() and 0xff, packet)
        }
        need(recipients.all { s.devices[it.device]?.person == it.person }, 422, "envelope_invalid")
        val document = existing ?: Document(documentId, c.id, me.person).also { documents[it.id] = it }
        versions[document.id to document.current]?.state = "superseded"
        val version = Version(document.id, number, sdev, manifest, if (manifest[14].toInt() == 2) "direct" else "joint", manifest[119].toInt() and 0xff, me.device, recipients, now())
        versions[document.id to number] = version
        document.current = number
        recipients.forEach { holdings += Holding(document.id, number, it.person, it.device, it.role, it.index, it.packet, me.device, version.admittedAt) }
        val receipt = obj(
            "upload_id" to action, "device_id" to me.device, "document" to documentJson(document),
            "version" to obj("document_id" to document.id, "version" to number, "envelope_bytes" to sdev.size, "manifest_hash" to version.manifestHash,
                "envelope_hash" to version.envelopeHash, "distribution_id" to version.distribution, "state" to version.state),
        )
        uploads[action] = me.device to receipt
        return ok(receipt)
    }

    /** A compromised device's versions go on security hold. */
    fun hold(device: String) = holdings.filter { it.device == device }.map { version(it.document, it.version) }
        .filter { it.state in setOf("current", "policy_stale") }.forEach { it.state = "security_hold" }

    private fun versionHolders(v: Version) = holdings.filter { it.document == v.document && it.version == v.number && s.devices[it.device]?.state in setOf("active", "provisioning") }

    private fun accessContext(call: Call): Reply {
        val v = version(call)
        val c = cases.getValue(documents.getValue(v.document).case)
        val persons = v.recipients.map { it.person }.distinct()
        return ok(obj(
            "version" to obj("document_id" to v.document, "version" to v.number, "state" to v.state, "manifest_hash" to v.manifestHash, "distribution_id" to v.distribution),
            "expires_at" to now() + 90, "case_id" to c.id, "permission_revision" to c.permissionRevision, "threshold" to v.threshold,
            "deliveries" to versionHolders(v).map { obj("person_id" to it.person, "device_id" to it.device, "source" to if (it.batch == null) "manifest" else "delivery",
                "delivery_batch_id" to it.batch, "delivery_item_id" to it.item) },
            "participants" to persons.map { person ->
                val r = v.recipients.first { it.person == person }
                obj("person_id" to person, "kind" to r.role, "share_index" to r.index,
                    "devices" to s.devices.values.filter { it.person == person && it.state == "active" }.map(s::deviceJson))
            },
        ))
    }

    private fun verificationContext(call: Call): Reply {
        val v = version(call)
        val devices = (listOf(v.uploader) + v.recipients.map { it.device }).distinct().mapNotNull(s.devices::get)
        return ok(obj(
            "version" to obj("document_id" to v.document, "version" to v.number, "envelope_bytes" to v.envelope.size, "manifest_hash" to v.manifestHash, "envelope_hash" to v.envelopeHash),
            "uploader_device_id" to v.uploader, "manifest_devices" to devices.map(s::deviceJson), "admitted_at" to v.admittedAt,
        ))
    }

    // Access requests: decisions for every person of the version, the requester's own included.
    private fun accessJson(r: AccessRequest): JsonObject {
        if (r.state == "pending" && now() >= r.expiresAt) r.state = "expired"
        return obj(
            "request_id" to r.id, "document_id" to r.version.document, "version" to r.version.number,
            "requester_person_id" to r.person, "requester_device_id" to r.device, "state" to r.state, "intent" to r.intent,
            "created_at" to r.createdAt, "expires_at" to r.expiresAt,
            "decisions" to r.decisions.map { (person, d) -> obj("person_id" to person, "device_id" to d.first, "decision" to d.second) },
            "signed_request" to r.signed, "intent_signature" to r.intentSignature, "intent_action_id" to r.action,
            "case_id" to r.case, "permission_revision" to r.permissionRevision,
        )
    }

    private fun requestAccess(call: Call): Reply {
        val me = call.normal()
        val j = call.json
        val sdar = j.binary("signed_request")
        need(sdar.size >= 258 && sdar.copyOfRange(0, 4).decodeToString() == "SDAR", 422, "request_invalid")
        val v = version(sdar.hexAt(15, 31), sdar.u64At(31))
        val c = cases.getValue(documents.getValue(v.document).case)
        need(visible(me, c), 403, "forbidden")
        need(v.mode == "joint", 409, "direct_sharing")
        need(j.text("case_id") == c.id && j.long("permission_revision") == c.permissionRevision, 409, "permission_changed")
        need(sdar.hexAt(89, 105) == me.person && sdar.hexAt(105, 121) == me.device, 422, "request_invalid")
        val holders = versionHolders(v)
        need(holders.any { it.device == me.device }, 403, "not_recipient")
        val r = AccessRequest(sdar.hexAt(185, 201), v, me.person, me.device, j.text("intent"), sdar, j.binary("intent_signature"),
            call.action ?: fail(400, "bad_request"), c.id, c.permissionRevision, sdar.u64At(233), sdar.u64At(241))
        requests[r.id]?.let { need(it.device == me.device && it.signed.contentEquals(sdar)); return ok(accessJson(it)) }
        v.recipients.map { it.person }.distinct().forEach { person ->
            val device = if (person == me.person) me.device else holders.firstOrNull { it.person == person }?.device ?: v.recipients.first { it.person == person }.device
            r.decisions[person] = device to "pending"
        }
        requests[r.id] = r
        return ok(accessJson(r))
    }

    private fun request(call: Call): AccessRequest = (requests[call.parts[0]] ?: fail(404, "not_found")).also {
        val me = call.normal()
        need(it.person == me.person || me.person in it.decisions, 403, "forbidden")
    }

    private fun pendingRequest(call: Call, person: String): AccessRequest {
        val r = request(call)
        need(person == call.normal().person && person in r.decisions, 403, "forbidden")
        accessJson(r)
        need(r.state == "pending" && r.decisions.getValue(person).second == "pending")
        return r
    }

    private fun contribute(call: Call): Reply {
        val r = pendingRequest(call, call.parts[1])
        val me = call.normal()
        need(r.version.mode == "joint", 409, "direct_sharing")
        need(r.permissionRevision == cases.getValue(r.case).permissionRevision, 409, "permission_changed")
        val sdac = call.json.binary("signed_contribution")
        need(sdac.size >= 265 && sdac.copyOfRange(0, 4).decodeToString() == "SDAC" && sdac.hexAt(249, 265) == me.person, 422, "contribution_invalid")
        r.contributions[me.person] = sdac
        r.decisions[me.person] = me.device to "contributed"
        return ok(accessJson(r))
    }

    private fun finish(call: Call, state: String): Reply {
        val r = request(call)
        need(r.device == call.normal().device, 403, "forbidden")
        accessJson(r)
        if (r.state != state) need(r.state == "pending")
        r.state = state
        return ok(accessJson(r))
    }

    // Endorsements: the case's client and its manager sign; both commits must agree.
    private fun required(v: Version): List<Pair<String, String>> {
        val c = cases.getValue(documents.getValue(v.document).case)
        return listOf(c.policy.client to "client", c.manager to "lawyer")
    }

    private fun endorsementJson(e: Endorsement) = obj(
        "person_id" to e.person, "device_id" to e.device, "role" to e.role, "signature_profile" to e.profile, "server_time" to e.time,
        "signed_endorsement" to e.signed, "signing_certificate_der" to s.devices.getValue(e.device).certificates[0], "display_name" to s.people[e.person]?.name,
    )

    private fun endorsementsJson(v: Version) = obj(
        "document_id" to v.document, "version" to v.number, "sharing_mode" to v.mode,
        "required" to required(v).map { (person, role) ->
            obj("person_id" to person, "role" to role, "display_name" to s.people[person]?.name, "signature_profile" to s.people[person]?.scheme)
        },
        "endorsed" to endorsements[v.document to v.number].orEmpty().values.map(::endorsementJson),
    )

    private fun endorse(call: Call): Reply {
        val v = version(call)
        val me = call.normal()
        val person = call.parts[2]
        val role = required(v).firstOrNull { it.first == person }?.second
        need(person == me.person && role != null, 403, "signer_not_required")
        need(v.state == "current", 409, "version_not_current")
        val sden = call.json.binary("signed_endorsement")
        val profile = s.people.getValue(person).scheme
        need(sden.size >= 228 && sden.copyOfRange(0, 4).decodeToString() == "SDEN" && sden.hexAt(15, 31) == v.document && sden.u64At(31) == v.number &&
            sden.hexAt(121, 137) == person && sden.hexAt(137, 153) == me.device && sden[185].toInt() == (if (role == "client") 1 else 2) &&
            sden[13].toInt() == profile, 422, "endorsement_invalid")
        val admitted = endorsements.getOrPut(v.document to v.number) { linkedMapOf() }
        admitted[person]?.let { need(it.signed.contentEquals(sden)); return ok(endorsementJson(it)) }
        val e = Endorsement(person, me.device, role!!, profile, sden, now())
        need(admitted.values.all { it.commit == e.commit }, 409, "commit_mismatch")
        admitted[person] = e
        return ok(endorsementJson(e))
    }
}
