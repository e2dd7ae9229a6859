/*
 * Fetches pending enrollment requests page by page, checks each item, and writes the result into a
 * shared RecoveryView through the supplied view getter and update function. page makes one GET and
 * checks the cursor, the item count and the owner. all follows cursors until none is left, then
 * removes duplicates and expired entries. poll stores that list and checks the devices of the
 * shown registration before marking it validated. Any failed check throws, so a rejected response
 * never changes the view.
 */
package org.veltetia.core

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class PendingApprovals(
    private val repository: RecoveryRepository,
    private val view: () -> RecoveryView,
    private val update: ((RecoveryView) -> RecoveryView) -> Unit,
) {
    fun page(personId: String? = null, cursor: String? = null): PendingEnrollmentPage {
        // The result of the hex call is discarded, and the call runs before personId is put into
        // the query without encoding.
        personId?.let { Encoding.hex(it, 16) }
        cursor?.let {
            require(it.length in 1..CURSOR_MAX_CHARS)
        }
        val query = buildString {
            append("?state=pending_approval")
            personId?.let { append("&person_id=").append(it) }
            // Only the cursor is URL-encoded here, and it may hold up to 512 characters.
            cursor?.let { append("&cursor=").append(URLEncoder.encode(it, "UTF-8")) }
        }
        val envelope = repository.http.json("GET", "/enrollments$query")
        val items = envelope.getValue("items").jsonArray
        // A page with more than 50 items is rejected rather than cut short.
        require(items.size <= PAGE_MAX_ITEMS)
        val approvals = items.map { item(it.jsonObject) }
        personId?.let {
            require(approvals.all { approval -> approval.personId == it })
        }
        // Either field name is accepted for the next cursor, and a null value ends paging in all.
        val next = envelope.optionalText("next") ?: envelope.optionalText("next_cursor")
        next?.let {
            require(it.length in 1..CURSOR_MAX_CHARS)
        }
        return PendingEnrollmentPage(approvals, next)
    }

    /**
     * Follows next cursors from the first page. The require stops the loop after 20 pages, or when
     * a cursor repeats because cursors.add returns false for one already seen, so a looping
     * response fails instead of running forever.
     */
    fun all(): List<PendingEnrollment> {
        val approvals = mutableListOf<PendingEnrollment>()
        val cursors = mutableSetOf<String>()
        var cursor: String? = null
        var pages = 0
        do {
            val current = page(cursor = cursor)
            approvals += current.items
            cursor = current.next
            pages += 1
            require(pages <= POLL_MAX_PAGES && (cursor == null || cursors.add(cursor)))
        } while (cursor != null)
        val now = repository.clock.seconds()
        // distinctBy keeps the first entry for each id. Because the comparison is strict, an entry
        // whose expiresAt equals now is dropped.
        return approvals.distinctBy { it.id }
            .filter { it.state == "pending_approval" && it.expiresAt > now }
    }

    /** Refresh the public enrollment state and validate the explicitly shown invitation. */
    fun poll() {
        val refreshed = all()
        // The list is stored before any early return, so it is refreshed even when no registration
        // is shown.
        update { it.copy(approvals = refreshed) }
        val shown = view().shownRegistration ?: return
        if (view().usedRegistration == shown.personId) {
            update { it.copy(usedRegistration = shown.personId) }
            return
        }
        Encoding.hex(shown.personId, 16)
        val devices = repository.http
            .pages("/people/${shown.personId}/devices")
            .map(RecoveryCodec::device)
        // Every device listed under this person must carry the same personId, or poll throws
        // before any validation.
        require(devices.all { it.personId == shown.personId })
        val candidates = listOfNotNull(view().candidate)
        if (InvitationValidity.used(shown.personId, devices, candidates)) {
            update { it.copy(usedRegistration = shown.personId) }
        }
    }

    /**
     * Builds signingKeyHash from the hex hash of the base64 SPKI when that is present. Otherwise
     * it uses a signing_key_hash from the item or its request, and one of them must exist. Names
     * are trimmed and must hold 1 to 120 code points, so an emoji counts as one.
     */
    private fun item(value: JsonObject): PendingEnrollment {
        val request = value.objectAt("request")
        val signingKeyHash = request.optionalText("signing_public_key_spki")?.let {
            Encoding.hex(repository.cryptography.hash(Encoding.base64(it, 4096)))
        } ?: checkNotNull(value.optionalText("signing_key_hash") ?: request.optionalText("signing_key_hash"))
            .also { Encoding.hex(it, 32) }
        Encoding.base64(request.text("receiving_public_key"), 32)
        val kind = value.text("person_kind").also {
            require(it in listOf("client", "lawyer"))
        }
        val name = value.text("person_display_name").trim().also {
            require(it.codePointCount(0, it.length) in 1..120)
        }
        return PendingEnrollment(
            id = value.id("enrollment_id"),
            personId = request.id("person_id"),
            personName = name,
            personKind = kind,
            deviceId = request.id("device_id"),
            deviceClass = request.text("device_class"),
            label = request.text("label"),
            purpose = request.text("purpose"),
            replacesDeviceId = request.optionalId("replaces_device_id"),
            signingKeyHash = signingKeyHash,
            receivingPublicKey = request.text("receiving_public_key"),
            state = value.text("state"),
            expiresAt = value.number("expires_at"),
        )
    }
}

private const val PAGE_MAX_ITEMS = 50
private const val POLL_MAX_PAGES = 20

private const val CURSOR_MAX_CHARS = 512

internal val APPROVED_STATES = setOf(
    "issuing_challenge",
    "challenge_ready",
    "issuing_certificates",
    "awaiting_recovery",
    "provisioning",
    "active",
)

/** Short display fingerprint of the signing key hash. */
val ClientView.signingFingerprint: String
    get() = if (signingKeyHash.isEmpty()) "" else SigningFingerprint.short(signingKeyHash)
