/*
 * Checks JSON delivery records from the service against the local profile and recovery batch, and
 * turns them into byte inputs for native verification. It also stores verified deliveries durably.
 * input builds a fixed-width pre-image plus decoded evidence and certificates. accepted checks an
 * accepted share against a version context, calls persist, then decodes the packet and actor
 * certificates. persist confirms the packet hash, writes a canonical record to the store, reads it
 * back and zeroes its temporary buffers.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * cryptography defaults to the JNI implementation; only its hash function is used here.
 */
class DeliveryPackets(
    private val config: ProfileConfig,
    private val store: DurableDeliveryStore,
    private val cryptography: RecoveryCryptography = JniRecoveryCryptography,
) {
    /**
     * Rejects the item unless its batch, target device, person and recovery id all match the batch
     * being processed; any mismatch throws IllegalArgumentException before the pre-image is built.
     */
    fun input(batch: DeliveryBatchInfo, json: JsonObject): NativeDeliveryInput {
        val delivery = RecoveryCodec.item(json)
        require(
            delivery.batchId == batch.id &&
                delivery.targetDeviceId == batch.targetDeviceId
        ) { "Lote o destino discordante." }
        require(json.id("person_id") == config.personId) {
            "La entrega corresponde a otra persona."
        }
        val evidence = json.objectAt("evidence")
        // Equality also holds when both sides are null, so a batch without a recovery id accepts
        // evidence without one.
        require(evidence.optionalId("recovery_id") == batch.recoveryId) {
            "Autorización de recuperación discordante."
        }
        val certificates = json.objectAt("target_certificates")
        // Any role other than "client", including unknown strings, is encoded with the lawyer
        // code.
        val role = if (delivery.role == "client") CLIENT_ROLE_CODE else LAWYER_ROLE_CODE
        // Sixteen fields are written in fixed order and width, 274 bytes in all, so the buffer
        // ends exactly full and array() returns the whole pre-image. Reordering or resizing any
        // put shifts every later offset. Longs are big-endian, which is ByteBuffer's default.
        val preImage = ByteBuffer.allocate(16 + 16 + 16 + 16 + Long.SIZE_BYTES + 32 + 16 + 16 + 16 + 16 + 32 + 32 + 1 + 1 + 32 + Long.SIZE_BYTES)
        preImage.put(Encoding.hex(batch.id, 16))
        preImage.put(Encoding.hex(delivery.id, 16))
        // When the batch has no recovery id, 16 zero bytes hold its place so later fields keep
        // their offsets.
        preImage.put(batch.recoveryId?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
        preImage.put(Encoding.hex(delivery.documentId, 16))
        preImage.putLong(delivery.version)
        preImage.put(Encoding.hex(json.text("manifest_hash"), 32))
        preImage.put(Encoding.hex(json.id("distribution_id"), 16))
        preImage.put(Encoding.hex(config.personId, 16))
        // checkNotNull throws IllegalStateException when the item has no source device.
        preImage.put(Encoding.hex(checkNotNull(delivery.sourceDeviceId), 16))
        preImage.put(Encoding.hex(delivery.targetDeviceId, 16))
        preImage.put(Encoding.hex(certificates.text("signing_key_hash"), 32))
        // The receiving public key is the only pre-image field read as base64 rather than hex.
        preImage.put(Encoding.base64(certificates.text("receiving_public_key"), 32))
        preImage.put(role)
        preImage.put(delivery.shareIndex.toByte())
        preImage.put(Encoding.hex(evidence.text("source_packet_hash"), 32))
        preImage.putLong(batch.expiresAt)
        val sourceSigner = evidence.objectAt("source_signer_certificates")
        val sourceRecipient = evidence.objectAt("source_recipient_certificates")
        // The source signer and source recipient objects each supply one signing and one receiving
        // DER certificate, decoded under the certificate size limit.
        return NativeDeliveryInput(
            preImage.array(),
            manifest = Encoding.base64(evidence.text("manifest"), MANIFEST_MAX_BYTES),
            sourcePacket = Encoding.base64(evidence.text("source_packet"), PACKET_MAX_BYTES),
            sourceSigningCertificate = sourceSigner.certificate(true),
            sourceReceivingCertificate = sourceSigner.certificate(false),
            recipientSigningCertificate = sourceRecipient.certificate(true),
            recipientReceivingCertificate = sourceRecipient.certificate(false),
            sourceAdmittedAt = evidence.number("source_admitted_at"),
        )
    }

    /**
     * expectedHash lets a caller pass the hash returned by native verification; null skips that
     * comparison, as accepted does.
     */
    fun persist(json: JsonObject, expectedHash: ByteArray? = null) {
        require(
            json.id("person_id") == config.personId &&
                json.id("target_device_id") == config.deviceId
        ) { "La copia durable pertenece a otro destinatario." }
        val packet = Encoding.base64(json.text("packet"), PACKET_MAX_BYTES)
        // The hash is recomputed from the decoded packet, so a packet_hash field that does not
        // match the packet is rejected.
        val hash = cryptography.hash(packet)
        require(hash.contentEquals(Encoding.hex(json.text("packet_hash"), 32))) {
            "Hash de entrega discordante."
        }
        require(expectedHash == null || hash.contentEquals(expectedHash)) {
            "La verificación nativa devolvió otro hash."
        }
        val record = record(json)
        require(record.size <= RECORD_MAX_BYTES) {
            "La evidencia de entrega supera el límite local."
        }
        try {
            // The record is written under the item id and read straight back. A missing or
            // differing copy throws, so a normal return means the store holds exactly these bytes.
            store.put(json.id("item_id"), record)
            val reread = checkNotNull(store.read(json.id("item_id"))) {
                "No se confirmó la persistencia local."
            }
            try {
                require(reread.contentEquals(record)) {
                    "La copia durable no coincide con la entrega verificada."
                }
            } finally {
                // The reread copy and the local buffers are zeroed in finally blocks, so they are
                // cleared even when a check throws.
                reread.fill(0)
            }
        } finally {
            packet.fill(0)
            record.fill(0)
        }
    }

    /**
     * context must hold a version object. The share must be in the accepted state, match that
     * version's document, revision, manifest hash and distribution, and address this person and
     * device.
     */
    fun accepted(json: JsonObject, context: JsonObject): NativeAcceptedShare {
        val version = context.objectAt("version")
        require(json.text("state") == "accepted")
        require(
            json.id("document_id") == version.id("document_id") &&
                json.revision("version") == version.revision("version") &&
                json.text("manifest_hash") == version.text("manifest_hash") &&
                json.id("distribution_id") == version.id("distribution_id")
        )
        require(
            json.id("person_id") == config.personId &&
                json.id("target_device_id") == config.deviceId
        )
        // persist runs before the result is built, so an accepted share is returned only once its
        // durable copy is confirmed. The packet is decoded again because persist zeroes its own
        // copy.
        persist(json)
        val actors = json.objectAt("delivery_actor_certificates")
        return NativeAcceptedShare(
            packet = Encoding.base64(json.text("packet"), PACKET_MAX_BYTES),
            packetHash = Encoding.hex(json.text("packet_hash"), 32),
            signingCertificate = actors.certificate(true),
            receivingCertificate = actors.certificate(false),
            admittedAt = json.number("delivery_admitted_at"),
        )
    }

    /**
     * The stored record wraps the delivery with format 1 and the service id. The state and
     * accepted_* keys are dropped, so the record carries no acceptance bookkeeping.
     */
    private fun record(json: JsonObject): ByteArray =
        buildJsonObject {
            put("format", 1)
            put("service_id", config.serviceId)
            put(
                "delivery",
                canonical(
                    JsonObject(json.filterKeys {
                        it !in setOf(
                            "state",
                            "accepted_delivery_batch_id",
                            "accepted_delivery_item_id",
                        )
                    })
                ),
            )
        }.toString().encodeToByteArray()

    /**
     * Recursively sorts object keys and leaves array order alone, so the same content always
     * serializes to the same bytes. For example, {"b":1,"a":{"d":2,"c":3}} becomes
     * {"a":{"c":3,"d":2},"b":1}.
     */
    private fun canonical(value: JsonElement): JsonElement =
        when (value) {
            is JsonObject -> JsonObject(value.toSortedMap().mapValues { canonical(it.value) })
            is JsonArray -> JsonArray(value.map(::canonical))
            else -> value
        }

    private fun JsonObject.certificate(signing: Boolean) =
        Encoding.base64(
            text(if (signing) "signing_certificate_der" else "receiving_certificate_der"),
            CERTIFICATE_MAX_BYTES,
        )

    /**
     * These are the size limits passed to Encoding and the record check, and the one-byte role
     * codes written into the pre-image.
     */
    private companion object {
        const val PACKET_MAX_BYTES = 691
        const val MANIFEST_MAX_BYTES = 25217
        const val CERTIFICATE_MAX_BYTES = 4096
        const val RECORD_MAX_BYTES = 128 * 1024
        const val CLIENT_ROLE_CODE: Byte = 1
        const val LAWYER_ROLE_CODE: Byte = 2
    }
}
