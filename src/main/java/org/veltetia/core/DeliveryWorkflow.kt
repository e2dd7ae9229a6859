/*
 * Drives a delivery batch through its lifecycle: loading it with its items, selecting an item,
 * creating, continuing or restarting a batch, then delivering, accepting, completing or
 * cancelling. Screen state lives in a RecoveryView that is read through view and replaced only
 * through update, while saved progress goes through the repository. Each change sends a keyed
 * request through repository.mutate, whose body block fetches the batch and item again and
 * compares them with what the view shows. It then checks the response, calls finish, and reloads
 * with load and, for item actions, select. load must run before select, and select before deliver
 * or accept, because each reads what the one before it stored in the view.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class DeliveryWorkflow(
  private val repository: RecoveryRepository,
  private val packets: DeliveryPackets,
  private val backups: ReceivingBackups,
  private val view: () -> RecoveryView,
  private val update: ((RecoveryView) -> RecoveryView) -> Unit,
) {
  private val config = repository.config
  private val http = repository.http

  /**
   * Checks that the server's item pages exactly match the batch: the count equals itemCount, every
   * item names this batch, and no item id repeats. Only after these checks is the batch id saved
   * as the current one.
   */
  fun load(id: String) {
    val batch = RecoveryCodec.batch(repository.batch(id))
    val items = http.pages("/delivery-batches/$id/items").map(RecoveryCodec::item)
    require(items.size == batch.itemCount && items.all { it.batchId == id })
    require(items.map { it.id }.distinct().size == items.size)
    repository.saveProgress(repository.progress.copy(batchId = id))
    val receiving = batch.targetDeviceId == config.deviceId
    // A finished batch that targets this device is added to completedBatchIds once, since distinct
    // drops a repeated id when the same batch is loaded again.
    if (batch.state in FINISHED_BATCH_STATES && receiving) {
      repository.saveProgress(
        repository.progress.copy(
          completedBatchIds = (repository.progress.completedBatchIds + id).distinct(),
        ),
      )
    }
    // Clears the selection and both action flags, so the buttons only come back after a new
    // select. Completing the batch is offered only to the receiving device while the batch is pending.
    update {
      it.copy(
        batch = batch,
        items = items,
        selectedItem = null,
        canDeliver = false,
        canAccept = false,
        canComplete = receiving && batch.state == "pending",
        message = "Lote ${batch.id}: ${batch.state}; ${items.size} elementos.",
      )
    }
  }

  /**
   * Needs a loaded batch, or checkNotNull throws. Delivering is allowed only before expiresAt. For
   * a plain batch the source device may deliver; for a recovery batch the target device may
   * deliver, and only for items whose source is among the backup sources.
   */
  fun select(itemId: String) {
    val batch = checkNotNull(view().batch)
    val item = RecoveryCodec.item(repository.item(batch.id, itemId))
    val pending = batch.state == "pending" && batch.expiresAt > repository.clock.seconds()
    val authorized =
      if (batch.recoveryId == null) {
        item.sourceDeviceId == config.deviceId
      } else {
        batch.targetDeviceId == config.deviceId && item.sourceDeviceId in backups.sources
      }
    update {
      it.copy(
        selectedItem = item,
        canDeliver = pending && authorized && item.state in listOf("eligible", "delivered"),
        canAccept = pending && item.targetDeviceId == config.deviceId && item.state == "delivered",
        message = "Documento ${item.documentId}, versión ${item.version}: ${item.state}.",
      )
    }
  }

  /**
   * The target id, and the source id when this is not a recovery, must pass Encoding.hex with 16
   * before anything is sent.
   */
  fun create(sourceId: String, targetId: String, after: String? = null, recovery: String? = null, restart: Boolean = false) {
    Encoding.hex(targetId, 16)
    if (recovery == null) {
      Encoding.hex(sourceId, 16)
    }
    // A restart needs a recovery id and no previous batch.
    require(!restart || (recovery != null && after == null))
    // The key depends only on the arguments, so repeating a call builds the same key. For example,
    // a restart of recovery r always uses "restart:r", whatever the source and target.
    val key = if (restart) "restart:$recovery" else "batch:$sourceId:$targetId:$after:$recovery"
    val response =
      repository.mutate(key, "POST", "/delivery-batches") {
        buildJsonObject {
          if (recovery == null) put("source_device_id", sourceId) else put("recovery_id", recovery)
          put("target_device_id", targetId)
          if (after != null) put("after_batch_id", after)
        }
      }
    val batch = RecoveryCodec.batch(response)
    // Refuses a returned batch whose target or recovery differs from the request.
    require(batch.targetDeviceId == targetId && batch.recoveryId == recovery)
    // A restart empties the completed list, while other creations keep it. In both cases the new
    // batch becomes the current one.
    repository.finish { session ->
      session.copy(completedBatchIds = if (restart) emptyList() else session.completedBatchIds, batchId = batch.id)
    }
    // Shows the restarted batch and moves the matching authorization before load fills in the
    // items.
    if (restart) {
      selectRestartedBatch(batch)
    }
    load(batch.id)
  }

  fun selectRestartedBatch(batch: DeliveryBatchInfo) {
    update {
      // Only an authorization belonging to the restarted recovery is moved to the new batch.
      val authorization = it.authorization?.let { value ->
        if (value.id == batch.recoveryId) value.copy(batchId = batch.id) else value
      }
      it.copy(
        batch = batch,
        items = emptyList(),
        selectedItem = null,
        authorization = authorization,
        canDeliver = false,
        canAccept = false,
        canComplete = false,
      )
    }
  }

  /**
   * Only a finished batch can be continued. The new batch keeps the same source, target and
   * recovery and names the old batch as after_batch_id.
   */
  fun continueBatch() {
    val old = checkNotNull(view().batch)
    require(old.state in FINISHED_BATCH_STATES)
    create(old.sourceDeviceId ?: "", old.targetDeviceId, old.id, old.recoveryId)
  }

  /**
   * The three ids must match the selected item, so a stale form cannot deliver some other item.
   */
  fun deliver(batchId: String, itemId: String, targetId: String) {
    val item = checkNotNull(view().selectedItem)
    require(item.batchId == batchId && item.id == itemId && item.targetDeviceId == targetId)
    val path = "/delivery-batches/$batchId/items/$itemId"
    val response =
      repository.mutate("deliver:$batchId:$itemId:$targetId", "PUT", path) { operation ->
        val batch = RecoveryCodec.batch(repository.batch(batchId))
        val fresh = repository.item(batchId, itemId)
        val current = RecoveryCodec.item(fresh)
        // Every field except state must match the selected item. If the server changed the target
        // or metadata, the user has to select again.
        require(current.copy(state = item.state) == item) { "El destino cambió; confirme de nuevo." }
        require(current.state == "eligible")
        val source = checkNotNull(current.sourceDeviceId)
        val policy =
          if (batch.recoveryId == null) {
            require(source == config.deviceId)
            0L
          } else {
            require(batch.targetDeviceId == config.deviceId)
            backups.handle(source)
          }
        // Policy 0 is the plain case, where both the source and the target must be trusted. For a
        // recovery, only the target is checked, and backups.handle supplies the policy.
        val expected = if (policy == 0L) listOf(source, targetId) else listOf(targetId)
        val trust = repository.trust(expected)
        repository.fresh(batch)
        val output =
          repository.cryptography.deliver(
            repository.identity,
            repository.service,
            Encoding.hex(operation, 16),
            packets.input(batch, fresh),
            trust.copy(now = repository.clock.seconds()),
            policy,
          )
        // Both outputs are base64-encoded into the body before the finally block zeroes the byte
        // arrays, even when the size check fails.
        try {
          require(output.size == 2)
          buildJsonObject {
            put("packet", Encoding.base64(output[0]))
            put("signature", Encoding.base64(output[1]))
          }
        } finally {
          output.forEach { value -> value.fill(0) }
        }
      }
    // The server must echo the same batch and item before progress is finished and the view is
    // reloaded.
    require(response.id("batch_id") == batchId && response.id("item_id") == itemId)
    repository.finish()
    load(batchId)
    select(itemId)
  }

  /**
   * Only the target device can accept, and only the item it has selected.
   */
  fun accept(batchId: String, itemId: String) {
    val item = checkNotNull(view().selectedItem)
    require(
      item.id == itemId &&
        item.batchId == batchId &&
        item.targetDeviceId == config.deviceId,
    ) { "La confirmación no coincide con la entrega seleccionada." }
    val path = "/delivery-batches/$batchId/items/$itemId/acknowledgment"
    val response =
      repository.mutate("ack:$batchId:$itemId", "POST", path) { operation ->
        val batch = RecoveryCodec.batch(repository.batch(batchId))
        val fresh = repository.item(batchId, itemId)
        require(fresh.text("state") == "delivered") { "La entrega ya no está pendiente de aceptación." }
        require(RecoveryCodec.item(fresh).copy(state = item.state) == item) {
          "Los metadatos de entrega cambiaron."
        }
        // A plain batch must have been delivered by its source device, and a recovery batch by
        // this device itself.
        val actor = fresh.id("delivery_actor_device_id")
        val expectedActor =
          if (batch.recoveryId == null) fresh.id("source_device_id") else config.deviceId
        require(actor == expectedActor) { "El emisor no coincide con la fuente autorizada." }
        val trust = repository.trust(listOf(actor, config.deviceId))
        repository.fresh(batch)
        val packet =
          repository.cryptography.verifyDelivery(
            repository.identity,
            repository.service,
            Encoding.hex(fresh.id("delivery_action_id"), 16),
            packets.input(batch, fresh),
            Encoding.base64(fresh.text("packet"), PACKET_MAX_BYTES),
            Encoding.base64(fresh.text("signature"), SIGNATURE_MAX_BYTES),
            trust.copy(now = repository.clock.seconds()),
          )
        // The verified packet is persisted before the acceptance is signed and sent.
        packets.persist(fresh, packet)
        // The signed bytes are the batch id, item id, packet and this device's id, in that order.
        val signed = Encoding.hex(batchId, 16) + Encoding.hex(itemId, 16) + packet + Encoding.hex(config.deviceId, 16)
        repository.fresh(batch)
        val signature = repository.sign(operation, RecoveryProtocol.DELIVERY_ACK, signed)
        buildJsonObject {
          put("packet_hash", Encoding.hex(packet))
          put("signature", Encoding.base64(signature))
        }
      }
    require(response.id("item_id") == itemId && response.text("state") == "accepted")
    repository.finish()
    load(batchId)
    select(itemId)
  }

  /**
   * Any loss must be confirmed explicitly. An empty lost set needs no confirmation.
   */
  fun complete(lost: Set<String>, confirmLosses: Boolean) {
    val batchId = checkNotNull(view().batch).id
    require(lost.isEmpty() || confirmLosses) { "Confirme explícitamente las partes que se perderán." }
    val path = "/delivery-batches/$batchId/completion"
    // The lost ids are hashed into the key, so different loss sets for the same batch get separate
    // keys.
    val lostHash = RecoveryCodec.idsHash(lost, repository.cryptography)
    val response =
      repository.mutate("complete:$batchId:${Encoding.hex(lostHash)}", "POST", path) { operation ->
        val batch = RecoveryCodec.batch(repository.batch(batchId))
        require(batch.targetDeviceId == config.deviceId)
        val processing =
          http.pages("/delivery-batches/$batchId/items")
            .filter { it.text("state") in PROCESSING_ITEM_STATES }
        val accepted =
          processing
            .filter { it.text("state") == "accepted" }
            .map { it.id("item_id") }
            .toSet()
        // Accepted and lost ids must be disjoint and together cover every processing item. For
        // example, processing {a,b,c} with accepted {a} needs lost to be exactly {b,c}.
        require(accepted.intersect(lost).isEmpty() && accepted + lost == processing.map { it.id("item_id") }.toSet()) {
          "Acepte todas las entregas posibles y declare cada pérdida restante."
        }
        // For each accepted item, the record named by its accepted_delivery ids is fetched and
        // persisted. When those ids are missing, it falls back to this batch and the item's own
        // id.
        processing.filter { it.text("state") == "accepted" }.forEach { item ->
          packets.persist(
            repository.item(
              item.optionalId("accepted_delivery_batch_id") ?: batchId,
              item.optionalId("accepted_delivery_item_id") ?: item.id("item_id"),
            ),
          )
        }
        val acceptedHash = RecoveryCodec.idsHash(accepted, repository.cryptography)
        // The signed bytes are the batch id, the accepted-ids hash and the lost-ids hash. The body
        // lists both sets sorted.
        val signed = Encoding.hex(batchId, 16) + acceptedHash + RecoveryCodec.idsHash(lost, repository.cryptography)
        repository.fresh(batch)
        val signature = repository.sign(operation, RecoveryProtocol.BATCH_COMPLETE, signed)
        buildJsonObject {
          put("accepted_item_ids", JsonArray(accepted.sorted().map(::JsonPrimitive)))
          put("lost_item_ids", JsonArray(lost.sorted().map(::JsonPrimitive)))
          put("signature", Encoding.base64(signature))
        }
      }
    // The batch must report a finished state before it is recorded as completed and reloaded.
    require(response.id("batch_id") == batchId && response.text("state") in FINISHED_BATCH_STATES)
    repository.finish { it.copy(completedBatchIds = (it.completedBatchIds + batchId).distinct()) }
    load(batchId)
  }

  /**
   * Restored backups are cleared even if the cancel request or the reload throws.
   */
  fun cancel() {
    val batchId = checkNotNull(view().batch).id
    try {
      val path = "/delivery-batches/$batchId/cancellation"
      val response = repository.mutate("cancel:$batchId", "POST", path) { JsonObject(emptyMap()) }
      require(response.id("batch_id") == batchId)
      repository.finish()
      load(batchId)
    } finally {
      backups.clearRestored()
    }
  }

  private companion object {
    /**
     * These are the upper limits passed to Encoding.base64 when the packet and the signature of a
     * delivered item are decoded.
     */
    const val PACKET_MAX_BYTES = 691
    const val SIGNATURE_MAX_BYTES = 384
    /**
     * These states count as finished for loading, continuing and completing a batch.
     */
    val FINISHED_BATCH_STATES = listOf("complete", "complete_with_losses")
    /**
     * Items in these states must each be either accepted or declared lost before completion.
     */
    val PROCESSING_ITEM_STATES = listOf("eligible", "delivered", "accepted", "unavailable")
  }
}
