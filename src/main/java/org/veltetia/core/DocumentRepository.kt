/*
 * Fetches server contexts for cases, document versions and deliveries, checks that each reply
 * echoes the requested ids and expires soon, and turns them into native values for the
 * cryptography layer. access and encryption run fresh once when they fetch, and atUse repeats that
 * check right before use, stamping the trust with the same instant. Shares delivered to this
 * device are resolved through DeliveryPackets.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class DocumentRepository(
    private val config: ProfileConfig,
    private val http: DocumentHttp,
    private val clock: ClientClock,
    private val verifier: CertificateVerifier,
    private val certificates: () -> StoredCertificates,
    store: DurableDeliveryStore = UnavailableDeliveryStore,
    cryptography: RecoveryCryptography = JniRecoveryCryptography,
) {
    private val packets = DeliveryPackets(config, store, cryptography)

    fun encryption(caseId: String): JsonObject {
        Encoding.hex(caseId, 16)
        val response = http.json("GET", "/cases/$caseId/encryption-context")
        require(response.id("case_id") == caseId)
        fresh(response)
        return response
    }

    fun access(documentId: String, version: Long, intent: String = "open", directOpening: Boolean = false): JsonObject {
        Encoding.hex(documentId, 16)
        require(version > 0)
        require(intent in listOf("open", "rotate"))
        val path = "/documents/$documentId/versions/$version/access-context" + "?intent=" + intent
        val response = http.json("GET", path)
        val item = response.objectAt("version")
        require(item.id("document_id") == documentId && item.revision("version") == version)
        // rotate also admits security_hold versions, while open admits policy_stale only for
        // direct opening: open on a policy_stale version fails unless directOpening is true.
        val allowed = when (intent) {
            "rotate" -> listOf("current", "policy_stale", "security_hold")
            else -> if (directOpening) listOf("current", "policy_stale") else listOf("current")
        }
        require(item.text("state") in allowed) { "Esta versión no admite la finalidad solicitada." }
        fresh(response)
        return response
    }

    private fun fresh(context: JsonObject, now: Long = clock.seconds()) {
        val expiration = context.number("expires_at")
        // expires_at must lie 1 to 120 seconds ahead: with now at 1000, values 1001 through 1120
        // pass while 1000 and 1121 fail.
        require(now + 1 <= expiration && expiration <= now + 120) { "El contexto venció; consulte de nuevo." }
    }

    fun atUse(context: JsonObject, trust: NativeDocumentTrust): NativeDocumentTrust {
        val now = clock.seconds()
        // One clock reading serves both the check and the stamp, so the trust never carries a
        // later time than the one validated.
        fresh(context, now)
        return trust.copy(now = now)
    }

    fun version(documentId: String, version: Long): NativeDocumentVersion {
        val path = "/documents/$documentId/versions/$version"
        val document = http.json("GET", "$path/verification-context")
        val envelope = http.call("GET", "$path/envelope", binaryResponse = true).body
        return try {
            DocumentContexts.version(document, envelope, documentId, version)
        } catch (failure: Throwable) {
            // On success the envelope is passed on unwiped; only a failed build zeroes it here.
            envelope.fill(0)
            throw failure
        }
    }

    fun trust(devices: List<DeviceMaterial>): NativeDocumentTrust =
        DocumentContexts.trust(verifier.refresh(certificates()), devices)

    fun hasLocalShare(context: JsonObject): Boolean =
        context.items("deliveries").any { item ->
            item.id("person_id") == config.personId && item.id("device_id") == config.deviceId && item.text("source") in listOf("manifest", "delivery")
        }

    fun acceptedShare(context: JsonObject): NativeAcceptedShare? {
        // single throws unless exactly one delivery matches this person and device.
        val descriptor = context.items("deliveries").single {
            it.id("person_id") == config.personId && it.id("device_id") == config.deviceId
        }
        if (descriptor.text("source") == "manifest") return null
        require(descriptor.text("source") == "delivery") { "Este dispositivo aún no tiene una parte admitida." }
        val batchId = descriptor.id("delivery_batch_id")
        val itemId = descriptor.id("delivery_item_id")
        val item = http.json("GET", "/delivery-batches/$batchId/items/$itemId")
        require(item.id("batch_id") == batchId && item.id("item_id") == itemId)
        // The fetched item must echo both requested ids before DeliveryPackets derives the share
        // from it and the access context.
        return packets.accepted(item, context)

    }

}

// The fixed prefix of a signed access request (SDAR), which AccessResponses checks; byte 13 holds
// the signature profile.
private const val REQUEST_PROFILE_OFFSET = 13
internal val SIGNED_REQUEST_PREFIX = byteArrayOf(
    0x53, 0x44, 0x41, 0x52,
    0x01, 0x02, 0x00, 0x00,
    0x20, 0x00,
    0x01, 0x00,
    0x02,
    0x01, 0x01,
)
