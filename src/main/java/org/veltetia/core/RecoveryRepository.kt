/*
 * Keeps recovery progress inside the client state and sends the device requests that recovery
 * needs. All reads go through current(), and all writes go through saveProgress. A mutation is
 * stored as pending before it is sent. Later mutate calls reuse it, retry resends it, and only
 * finish clears it. The GET helpers check that the returned ids match the ones requested.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

// Estado local mínimo para impedir duplicados y repetir una mutación cuyo resultado se perdió
// en una interrupción: guarda los lotes completados y la mutación pendiente que se puede repetir.
class RecoveryRepository(
  val config: ProfileConfig,
  val identity: Long,
  val http: DocumentHttp,
  val clock: ClientClock,
  private val verifier: CertificateVerifier,
  private val current: () -> PublicClientState,
  private val save: (PublicClientState) -> Unit,
  val signerProfile: Int,
  val cryptography: RecoveryCryptography = JniRecoveryCryptography,
  val entropy: ClientEntropy = SecureClientEntropy,
) {
  val service: ByteArray get() = Encoding.hex(config.serviceId, 32)

  val progress: RecoveryProgress get() = current().recovery
  val enrollmentId: String get() = checkNotNull(current().enrollment).id

  /**
   * Rejects more than MAX_COMPLETED_BATCHES ids or a pending body over MAX_PENDING_BODY_CHARS
   * characters, then replaces only the recovery part of the state.
   */
  fun saveProgress(next: RecoveryProgress) {
    require(next.completedBatchIds.size <= MAX_COMPLETED_BATCHES)
    next.completedBatchIds.forEach { Encoding.hex(it, 16) }
    require((next.pending?.body?.length ?: 0) <= MAX_PENDING_BODY_CHARS)
    save(current().copy(recovery = next))
  }

  fun device(id: String): JsonObject {
    Encoding.hex(id, 16)
    val response = http.json("GET", "/devices/$id")
    require(response.id("device_id") == id)
    return response
  }

  fun trust(deviceIds: Collection<String> = listOf(config.deviceId)): NativeDocumentTrust {
    // The profile's own device is always added, and distinct fetches it only once. Any device that
    // is not active or provisioning aborts the trust.
    val devices = (deviceIds + config.deviceId).distinct().map {
      val device = device(it)
      require(device.text("state") in setOf("active", "provisioning")) { "El dispositivo está inhabilitado." }
      DocumentContexts.device(device, active = false)
    }
    return DocumentContexts.trust(verifier.refresh(checkNotNull(current().certificates)), devices)
      .copy(now = clock.seconds())
  }

  /**
   * Each signature rebuilds the trust, so devices and certificates are fetched again every time.
   */
  fun sign(action: String, operation: Int, payload: ByteArray): ByteArray =
    cryptography.sign(identity, service, Encoding.hex(action, 16), operation, payload,
      trust().copy(now = clock.seconds()))

  // Persistimos la mutación antes de enviarla; si falta la respuesta,
  // el reintento envía exactamente los mismos bytes con la misma acción.
  fun mutate(key: String, method: String, path: String, prepare: (String) -> JsonObject): JsonObject {
    // A stored pending mutation wins, so prepare runs only when nothing is pending. The new entry
    // is saved before sending, so a lost response leaves it ready for retry.
    val pending = progress.pending ?: entropy.action().let { action ->
      PendingDeviceMutation(key, method, path, action, prepare(action).let {
        // A cancellation must prepare an empty object, and it is then sent with no body.
        if (path.endsWith("/cancellation")) { require(it.isEmpty()); return@let "" }
        it.toString()
      })
    }.also { saveProgress(progress.copy(pending = it)) }
    // A different pending mutation blocks any new one until it is finished.
    require(pending.key == key && pending.method == method && pending.path == path) {
      "Reintente la operación pendiente antes de iniciar otra modificación."
    }
    require(pending.method in setOf("POST", "PUT") && pending.path.matches(MUTATION_PATH))
    saveProgress(progress)
    val body = pending.body.takeIf { it.isNotEmpty() }?.encodeToByteArray()
    // The body copy is zeroed whether the call succeeds or throws, while the pending entry stays
    // stored.
    return try { http.json(method, path, body, pending.action) } finally { body?.fill(0) }
  }

  fun finish(change: (RecoveryProgress) -> RecoveryProgress = { it }) =
    saveProgress(change(progress).copy(pending = null))

  fun retry(): JsonObject {
    val pending = checkNotNull(progress.pending) { "No hay una modificación pendiente." }
    // Pending is non-null here, so the failing prepare is never called.
    return mutate(pending.key, pending.method, pending.path) { error("Falta la petición persistida.") }
  }

  fun batch(id: String): JsonObject {
    Encoding.hex(id, 16)
    val response = http.json("GET", "/delivery-batches/$id")
    require(response.id("batch_id") == id && response.id("person_id") == config.personId)
    return response
  }

  fun item(batchId: String, itemId: String): JsonObject {
    Encoding.hex(batchId, 16); Encoding.hex(itemId, 16)
    val response = http.json("GET", "/delivery-batches/$batchId/items/$itemId")
    require(response.id("batch_id") == batchId && response.id("item_id") == itemId)
    require(response.id("person_id") == config.personId)
    return response
  }

  /**
   * A batch whose expiresAt equals the current second is already rejected.
   */
  fun fresh(batch: DeliveryBatchInfo) =
    require(batch.state == "pending" && batch.expiresAt > clock.seconds()) {
      "El lote ya no admite cambios."
    }
}

/*
 * Size limits on saved progress, and the only paths a mutation may use.
 */
internal const val MAX_COMPLETED_BATCHES = 4096
internal const val MAX_PENDING_BODY_CHARS = 512 * 1024

/**
 * Because matches is used, the whole path must fit one of these forms, with ids of 32 lowercase
 * hex characters.
 */
internal val MUTATION_PATH = Regex(
  "/(delivery-batches(?:/[0-9a-f]{32}(?:/(?:completion|cancellation|items/[0-9a-f]{32}(?:/acknowledgment)?))?)?|" +
    "recoveries|enrollments/[0-9a-f]{32}/(?:decision|activation)|devices/[0-9a-f]{32}/revocations)",
)
