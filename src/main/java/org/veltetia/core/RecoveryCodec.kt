/*
 * Turns server JSON objects into device, delivery, recovery, enrollment and operation records,
 * checking ranges and identifier formats as it reads. It also builds the fixed-layout byte strings
 * for enrollment decisions and recovery grants. Identifiers go through Encoding.hex at 16 bytes
 * and key fields at 32. Any field that fails a require throws IllegalArgumentException. Sets of
 * identifiers are sorted before they are encoded or hashed, so the result does not depend on input
 * order.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal object RecoveryCodec {
    fun device(json: JsonObject): ManagedDevice {
        val certificates = json.objectAt("certificates")
        return ManagedDevice(
            id = json.id("device_id"),
            personId = json.id("person_id"),
            label = json.text("label"),
            deviceClass = json.text("device_class"),
            state = json.text("state"),
            signingKeyHash = certificates.text("signing_key_hash"),
            receivingPublicKey = certificates.text("receiving_public_key"),
        )
    }

    fun batch(json: JsonObject): DeliveryBatchInfo {
        val itemCount = json.number("item_count").toInt()
        // A count outside 0 to 4096 is rejected before any other field is read.
        require(itemCount in 0..4096)
        return DeliveryBatchInfo(
            id = json.id("batch_id"),
            sourceDeviceId = json.optionalId("source_device_id"),
            targetDeviceId = json.id("target_device_id"),
            recoveryId = json.optionalId("recovery_id"),
            state = json.text("state"),
            expiresAt = json.number("expires_at"),
            itemCount = itemCount,
            hasMore = json.flag("has_more"),
        )
    }

    fun item(json: JsonObject): DeliveryItemInfo {
        val certificates = json.objectAt("target_certificates")
        val shareIndex = json.number("share_index").toInt()
        // Share indices must run from 1 to 255 and the role must be client or lawyer; anything
        // else throws.
        require(shareIndex in 1..255 && json.text("role") in setOf("client", "lawyer"))
        return DeliveryItemInfo(
            id = json.id("item_id"),
            batchId = json.id("batch_id"),
            documentId = json.id("document_id"),
            version = json.revision("version"),
            sourceDeviceId = json.optionalId("source_device_id"),
            targetDeviceId = json.id("target_device_id"),
            state = json.text("state"),
            role = json.text("role"),
            shareIndex = shareIndex,
            targetSigningKeyHash = certificates.text("signing_key_hash"),
            targetReceivingPublicKey = certificates.text("receiving_public_key"),
        )
    }

    fun recovery(json: JsonObject) = RecoveryInfo(
        id = json.id("recovery_id"),
        enrollmentId = json.id("enrollment_id"),
        targetDeviceId = json.id("target_device_id"),
        sourceDeviceIds = json.stringIds("source_device_ids"),
        state = json.text("state"),
        expiresAt = json.number("expires_at"),
        batchId = json.optionalId("batch_id"),
    )

    fun candidate(json: JsonObject, cryptography: RecoveryCryptography): EnrollmentCandidate {
        val request = json.objectAt("request")
        // The signing key hash is not read from the JSON: it is the hex form of the hash of the
        // decoded SPKI bytes, so it is tied to the public key that was supplied.
        val publicKey = Encoding.base64(request.text("signing_public_key_spki"), 4096)
        val signingKeyHash = Encoding.hex(cryptography.hash(publicKey))
        return EnrollmentCandidate(
            id = json.id("enrollment_id"),
            personId = request.id("person_id"),
            deviceId = request.id("device_id"),
            deviceClass = request.text("device_class"),
            label = request.text("label"),
            purpose = request.text("purpose"),
            replacesDeviceId = request.optionalId("replaces_device_id"),
            signingKeyHash = signingKeyHash,
            receivingPublicKey = request.text("receiving_public_key"),
            state = json.text("state"),
            expiresAt = json.number("expires_at"),
        )
    }

    fun operation(json: JsonObject) = DeviceOperation(
        id = json.id("operation_id"),
        kind = json.text("kind"),
        state = json.text("state"),
        stage = json.text("stage"),
        retryable = json.flag("retryable"),
        errorCode = json.optionalText("error_code"),
    )

    fun JsonObject.stringIds(key: String): List<String> {
        // Each entry must pass the 16-byte hex check, but the original string is kept; the list
        // may hold at most 4096 entries and no duplicates.
        val identifiers = getValue(key).jsonArray.map { it.jsonPrimitive.content.also { value -> Encoding.hex(value, 16) } }
        require(identifiers.size <= 4096 && identifiers.distinct().size == identifiers.size)
        return identifiers
    }

    fun idsHash(ids: Collection<String>, cryptography: RecoveryCryptography): ByteArray {
        require(ids.size <= 4096 && ids.distinct().size == ids.size)
        return cryptography.hash(
            ByteBuffer.allocate(ids.size * 16).apply {
                ids.sorted().forEach { put(Encoding.hex(it, 16)) }
            }.array()
        )
    }

    fun decision(candidate: EnrollmentCandidate, approve: Boolean): ByteArray {
        // Unknown purposes encode as 0.
        val purpose = listOf("initial", "link", "replace", "recover").indexOf(candidate.purpose) + 1
        // The layout is three 16-byte ids, a class byte, a purpose byte, a 16-byte replaced id, a
        // 32-byte key hash, a 32-byte receiving key, a decision byte and an 8-byte expiry. That
        // gives 48+1+1+16+32+32+1+8 = 139 bytes, equal to DECISION_BYTES.
        return ByteBuffer.allocate(DECISION_BYTES).apply {
            put(Encoding.hex(candidate.id, 16))
            put(Encoding.hex(candidate.personId, 16))
            put(Encoding.hex(candidate.deviceId, 16))
            // Any class other than desktop, including an unknown one, is written with the Android
            // code.
            put(if (candidate.deviceClass == "desktop") DESKTOP_CLASS else ANDROID_CLASS)
            put(purpose.toByte())
            // A missing replaced device is written as 16 zero bytes, so every later field keeps
            // its offset.
            put(candidate.replacesDeviceId?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
            put(Encoding.hex(candidate.signingKeyHash, 32))
            put(Encoding.base64(candidate.receivingPublicKey, 32))
            put(if (approve) DECISION_APPROVE else DECISION_REJECT)
            // The expiry long is written big-endian, which is ByteBuffer's default order.
            putLong(candidate.expiresAt)
        }.array()
    }

    fun grant(
        id: String,
        candidate: EnrollmentCandidate,
        sources: Set<String>,
        expires: Long,
    ): ByteArray {
        // A grant names one or two source devices.
        require(sources.size in 1..2)
        // The fixed part is four 16-byte ids, a 32-byte hash, a 32-byte key, a count byte and an
        // 8-byte expiry, which is 137 bytes. Two sources add 32 more, giving 169.
        return ByteBuffer.allocate(GRANT_FIXED_BYTES + sources.size * 16).apply {
            put(Encoding.hex(id, 16))
            put(Encoding.hex(candidate.id, 16))
            put(Encoding.hex(candidate.personId, 16))
            put(Encoding.hex(candidate.deviceId, 16))
            put(Encoding.hex(candidate.signingKeyHash, 32))
            put(Encoding.base64(candidate.receivingPublicKey, 32))
            put(sources.size.toByte())
            sources.sorted().forEach { put(Encoding.hex(it, 16)) }
            putLong(expires)
        }.array()
    }
}

/*
 * Holds the shared byte codes and sizes for recovery encodings, plus JSON helpers that treat a
 * missing key or a JSON null as absent.
 */
internal const val DESKTOP_CLASS: Byte = 1

internal const val ANDROID_CLASS: Byte = 2

internal const val DECISION_APPROVE: Byte = 1

internal const val DECISION_REJECT: Byte = 2

internal const val DECISION_BYTES = 139

internal const val GRANT_FIXED_BYTES = 137

fun JsonObject.optionalText(key: String): String? =
    this[key]?.takeUnless { it === JsonNull }?.jsonPrimitive?.content

/**
 * The Encoding.hex result is discarded, so the call serves only as a format check and the text
 * comes back unchanged.
 */
fun JsonObject.optionalId(key: String): String? =
    optionalText(key)?.also { Encoding.hex(it, 16) }

fun JsonObject.flag(key: String): Boolean = getValue(key).jsonPrimitive.boolean
