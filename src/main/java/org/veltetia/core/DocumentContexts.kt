/*
 * Turns JSON objects that describe devices, cases, documents and versions into typed values. Each
 * value is checked against fixed limits with require, so malformed or inconsistent input fails
 * with IllegalArgumentException. device() builds a 96-byte record per device, which trust()
 * concatenates and manifest() embeds once per recipient. selectedDevices() returns the client's
 * device first and then one device per lawyer in policy order, which is the order manifest()
 * expects for its role and share-index bytes. version() checks a stored envelope against the
 * document id and version it was requested for.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val MANIFEST_HEADER_BYTES = 129
private const val MANIFEST_PROFILE_OFFSET = 13
private const val MANIFEST_RECIPIENT_BYTES = 98
private const val MANIFEST_SHARING_OFFSET = 14
private const val SIGNING_KEY_HASH_BYTES = 32
private const val SIGNING_KEY_HASH_OFFSET = 32
private const val TRUST_RECORD_BYTES = 96
private val MANIFEST_PREFIX = byteArrayOf(0x53,0x44,0x4d,0x46,0x01,0x04,0,0,0x20,0,1,0,0x02,0x01,0x01)

object DocumentContexts {
    fun device(json: JsonObject, active: Boolean = true): DeviceMaterial {
        // When active is false, the state check is skipped, so a device that is no longer active
        // can still be read.
        require(!active || json.text("state") == "active") { "El dispositivo no está activo." }
        val choice = DeviceChoice(
            json.id("person_id"),
            json.id("device_id"),
            json.text("label"),
            json.text("device_class")
        )
        val certificates = json.objectAt("certificates")
        val receiving = Encoding.base64(certificates.text("receiving_public_key"), 32)
        require(receiving.size == 32)
        // The record holds the person id, the device id, the signing key hash and the receiving
        // key, in that order. manifest() copies bytes 32 to 63 of it as the signer's key hash, and
        // trust() reserves 96 bytes per record.
        val bytes = (Encoding.hex(choice.personId, 16) +
            Encoding.hex(choice.deviceId, 16) +
            Encoding.hex(certificates.text("signing_key_hash"), 32) +
            receiving)
        return DeviceMaterial(
            choice,
            bytes,
            Encoding.base64(certificates.text("signing_certificate_der"), 4096),
            Encoding.base64(certificates.text("receiving_certificate_der"), 4096)
        )
    }

    fun case(json: JsonObject): CaseItem {
        val participants = json.objectAt("policy").objectAt("participants")
        val client = participants.id("client_person_id")
        // Each id is passed through Encoding.hex, but the decoded bytes are discarded and the list
        // keeps the original strings.
        val lawyers = participants.getValue("lawyer_person_ids").jsonArray.map {
            it.jsonPrimitive.content.also { value -> Encoding.hex(value, 16) }
        }
        val threshold = participants.number("threshold").toInt()
        val sharingMode = sharingMode(participants)
        // A case has at most 255 lawyers, and the threshold must lie between 1 and their count:
        // three lawyers allow 1 to 3. The client may not also be a lawyer.
        require(lawyers.size in 1..255 && lawyers.distinct().size == lawyers.size)
        require(client !in lawyers)
        require(threshold in 1..lawyers.size)
        return CaseItem(
            json.id("case_id"),
            json.text("code"),
            json.revision("revision"),
            client,
            lawyers,
            threshold,
            json.getValue("archived").jsonPrimitive.boolean,
            sharingMode,
            json.takeIf { "manager_person_id" in it }?.id("manager_person_id")
        )
    }

    // A missing or null sharing mode means "joint".
    fun sharingMode(participants: JsonObject): String = participants["sharing_mode"]
        ?.takeIf { it !is JsonNull }
        ?.jsonPrimitive
        ?.content
        ?.also { require(it == "joint" || it == "direct") { "Modo de reparto desconocido." } }
        ?: "joint"

    fun document(json: JsonObject) = DocumentItem(
        json.id("document_id"),
        json.id("case_id"),
        json.id("owner_person_id"),
        json.revision("current_version")
    )

    fun recipients(context: JsonObject): List<RecipientChoice> {
        val result = context.items("participants").map { participant ->
            val person = participant.id("person_id")
            val devices = participant.items("devices").map { device(it) }
            // device() rejects inactive devices here, and each person contributes at most two
            // devices, each of which must name that person.
            require(devices.all { it.choice.personId == person } && devices.size <= 2)
            RecipientChoice(
                person,
                participant.text("kind"),
                participant.number("share_index").toInt(),
                devices.map { it.choice }
            )
        }
        // There must be between 2 and 256 participants, and each person may appear only once.
        require(result.size in 2..256 && result.distinctBy { it.personId }.size == result.size)
        return result
    }

    fun selectedDevices(context: JsonObject, selected: Map<String, String>): List<DeviceMaterial> {
        val policy = context.objectAt("policy")
        require(policy.text("state") == "valid") { "La política del caso está bloqueada." }
        val participants = policy.objectAt("participants")
        val client = participants.id("client_person_id")
        val lawyers = participants.getValue("lawyer_person_ids").jsonArray.map { it.jsonPrimitive.content }
        val expected = listOf(client) + lawyers
        val threshold = participants.number("threshold")
        // The client comes first and the lawyers follow, and the threshold may not exceed the
        // lawyer count: a client with two lawyers allows a threshold of 1 or 2.
        require(expected.size in 2..256 && expected.distinct().size == expected.size)
        require(threshold >= 1L && threshold <= expected.size - 1)
        // The policy's minimum threshold is enforced only in joint mode; direct mode skips it.
        require(sharingMode(participants) != "joint" || threshold >= policy.number("min_threshold"))
        require(expected.size - 1 <= policy.number("max_lawyers"))
        // The map needs exactly one chosen device id for each expected person, no more and no
        // fewer.
        require(selected.keys == expected.toSet()) { "Elija un receptor por cada persona." }
        val participantItems = context.items("participants")
        require(participantItems.size == expected.size)
        return expected.mapIndexed { index, person ->
            val participant = participantItems.single { it.id("person_id") == person }
            val expectedKind = if (index == 0) "client" else "lawyer"
            // The client expects share index 1 and the lawyer at position i expects i, so the
            // first lawyer also carries share index 1.
            val expectedIndex = if (index == 0) 1L else index.toLong()
            require(participant.text("kind") == expectedKind && participant.number("share_index") == expectedIndex)
            // single fails if the selected device id is absent from that participant's devices or
            // appears there twice.
            device(participant.items("devices").single { it.id("device_id") == selected[person] })
                .also { require(it.choice.personId == person) }
        }
    }

    fun currentDevices(context: JsonObject): List<DeviceMaterial> {
        val devices = context.items("participants").flatMap { participant ->
            participant.items("devices").map { device ->
                device(device).also { require(it.choice.personId == participant.id("person_id")) }
            }
        }
        // The upper bound of 512 equals 256 participants times two devices, and device ids must be
        // unique across all participants.
        require(devices.size in 1..512 && devices.distinctBy { it.choice.deviceId }.size == devices.size)
        return devices
    }

    /**
     * Records are packed in list order into one array of devices.size times 96 bytes. Certificates
     * are interleaved as signing then receiving for each device, so entries 2k and 2k+1 belong to
     * device k.
     */
    fun trust(authority: VerifiedAuthority, devices: List<DeviceMaterial>) = NativeDocumentTrust(
        authority.root,
        authority.issuer,
        authority.crl,
        ByteBuffer.allocate(devices.size * TRUST_RECORD_BYTES)
            .run {
                devices.forEach { put(it.bytes) }
                array()
            },
        devices.flatMap { listOf(it.signing, it.receiving) }.toTypedArray(),
        authority.now,
        authority.minimumCrl
    )

    @Suppress("LongParameterList")
    fun manifest(
        config: ProfileConfig,
        signerProfile: Int,
        documentId: String,
        version: Long,
        contentLength: Int,
        threshold: Int,
        devices: List<DeviceMaterial>,
        sharingMode: String = "joint",
        entropy: ClientEntropy = SecureClientEntropy
    ): ByteArray {
        // Any mode other than direct or joint is rejected.
        val direct = when (sharingMode) {
            "direct" -> true
            "joint" -> false
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        // Direct mode forces threshold 1 and sharing flag 2, while joint mode keeps the given
        // threshold with flag 1. The threshold must be below the device count, so three devices
        // allow 1 or 2.
        val effectiveThreshold = if (direct) 1 else threshold
        val effectiveSharingFlags = if (direct) 2 else 1
        require(version > 0L && effectiveThreshold in 1 until devices.size)
        require(SignatureProfiles.valid(signerProfile))
        // The signing device must appear exactly once among the recipients.
        val origin = devices.single { it.choice.personId == config.personId && it.choice.deviceId == config.deviceId }
        // Each recipient adds 98 bytes: its 96-byte record, a role byte and a share-index byte.
        // Three devices give 129 + 294 = 423 bytes.
        return ByteBuffer.allocate(MANIFEST_HEADER_BYTES + devices.size * MANIFEST_RECIPIENT_BYTES).run {
            // The prefix carries the signer profile and the sharing mode.
            put(MANIFEST_PREFIX.copyOf().also {
                // Bytes 13 and 14 are overwritten on a fresh copy, so the shared prefix array
                // itself stays unchanged.
                it[MANIFEST_PROFILE_OFFSET] = signerProfile.toByte()
                it[MANIFEST_SHARING_OFFSET] = effectiveSharingFlags.toByte()
            })
            put(Encoding.hex(documentId, 16))
            putLong(version)
            put(entropy.bytes(16))
            put(Encoding.hex(config.personId, 16))
            put(Encoding.hex(config.deviceId, 16))
            put(origin.bytes, SIGNING_KEY_HASH_OFFSET, SIGNING_KEY_HASH_BYTES)
            put(effectiveThreshold.toByte())
            // This writes the recipient count minus one, because the first device is treated as
            // the client.
            put((devices.size - 1).toByte())
            putLong(contentLength.toLong())
            devices.forEachIndexed { index, recipient ->
                put(recipient.bytes)
                // The first device gets role 1 and the rest get role 2. Share index is 1 for
                // positions 0 and 1 and the position itself after that, matching
                // selectedDevices().
                put((if (index == 0) 1 else 2).toByte())
                put((if (index == 0) 1 else index).toByte())
            }
            array()
        }
    }

    fun version(
        json: JsonObject,
        envelope: ByteArray,
        documentId: String,
        version: Long
    ): NativeDocumentVersion {
        val value = json.objectAt("version")
        require(value.id("document_id") == documentId && value.revision("version") == version)
        require(value.number("envelope_bytes") == envelope.size.toLong())
        // The size check comes before the reads below, which take the document id from bytes 34 to
        // 49 and the version from the eight bytes at offset 50.
        require(envelope.size >= 148)
        require(Encoding.hex(envelope.copyOfRange(34, 50)) == documentId && Encoding.int64(envelope, 50) == version)
        // The uploader's device is taken from manifest_devices with the active check turned off,
        // so a version stays readable after that device is deactivated.
        val author = json.items("manifest_devices")
            .single { it.id("device_id") == json.id("uploader_device_id") }
            .let { device(it, false) }
        return NativeDocumentVersion(
            envelope,
            Encoding.hex(value.text("manifest_hash"), 32),
            Encoding.hex(value.text("envelope_hash"), 32),
            author.signing,
            author.receiving,
            json.number("admitted_at")
        )
    }
}

// Extension readers pull typed fields out of server JSON and throw on anything missing or
// malformed, so callers receive either a checked value or an exception.

/**
 * Throws if the key is absent or if any array element is not a JSON object.
 */
fun JsonObject.items(key: String): List<JsonObject> =
    getValue(key).jsonArray.map { it.jsonObject }

fun JsonObject.id(key: String): String {
    val value = text(key)
    // Validates the value as a 16-byte hex identifier.
    Encoding.hex(value, 16)
    return value
}

fun JsonObject.revision(key: String): Long {
    val value = text(key)
    // Accepts 1 to 19 digits without a leading zero, so "42" passes while "042" and "0" fail.
    require(Regex("[1-9][0-9]{0,18}").matches(value))
    // A 19-digit value such as 9999999999999999999 passes the pattern but exceeds Long.MAX_VALUE,
    // so toLong throws NumberFormatException.
    val parsed = value.toLong()
    require(parsed > 0)
    return parsed
}
