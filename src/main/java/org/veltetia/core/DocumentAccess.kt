package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class DocumentAccess(
    private val config: ProfileConfig,
    private val identity: Long,
    private val clock: ClientClock,
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val cryptography: DocumentCryptography = JniDocumentCryptography,
    private val entropy: ClientEntropy = SecureClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    private var opening: LocalOpening? = null
    private var selected: JsonObject? = null
    internal val files = OpenedFiles(identity, http, update, cryptography)
    private val opened: LocalOpenedFile?
        get() = files.current
    private val direct = DirectAccess(identity, config.deviceId, repository, files, cryptography, trace)
    private val joint = JointOpening(http, repository, update, files, cryptography, entropy, trace)
    private val contributions = mutableMapOf<String, PendingContribution>()
    private val declines = mutableMapOf<String, String>()

    fun request(documentId: String, versionNumber: Long, intent: String = "open") {
        if (opening != null || opened != null) error("Cierre la apertura anterior.")
        val access = repository.access(documentId, versionNumber, intent, directOpening = intent == "open")
        if (!repository.hasLocalShare(access)) throw ClientProblem(NOT_A_RECIPIENT)
        val version = repository.version(documentId, versionNumber)
        try {
            val trust = repository.trust(DocumentContexts.currentDevices(access))
            val trustAtUse = repository.atUse(access, trust)
            if (direct.verifiedMode(version, trustAtUse) == "direct") {
                if (intent != "open") throw ClientProblem("En modo directo no hay rotación: publique una versión nueva.")
                selected = null
                direct.open(documentId, versionNumber, access, version, trust)
                return
            }
            val state = access.objectAt("version").text("state")
            if (!(intent == "rotate" || state == "current")) throw ClientProblem("Esta versión no admite la finalidad solicitada.")
            val request = DocumentRequestProtocol(config, identity, clock, cryptography, entropy, trace)
                .prepare(documentId, versionNumber, intent, access, version, repository.atUse(access, trust))
            opening = request
            selected = null
            update {
                it.copy(
                    selectedRequest = null,
                    pendingRequestId = request.id,
                    canOpen = false,
                    canContribute = false,
                    canDecline = false,
                    message = "Solicitud ${request.id} preparada. Actualizar recupera una respuesta perdida."
                )
            }
            val response = http.json(
                "POST",
                "/access-requests",
                request.body,
                action = request.action
            )
            require(response.id("request_id") == request.id)
            select(response)
        } finally {
            version.envelope.fill(0)
        }
    }

    fun inspect(requestId: String) {
        Encoding.hex(requestId, 16)
        val response = http.json("GET", "/access-requests/$requestId")
        require(response.id("request_id") == requestId)
        select(response)
    }

    private fun select(response: JsonObject) {
        val item = AccessResponses.item(response)
        selected = response
        var canContribute = false
        var canDecline = false
        if (item.state == "pending" && item.expiresAt > clock.seconds()) {
            val access = repository.access(item.documentId, item.version, item.intent)
            require(access.id("case_id") == response.id("case_id"))
            require(access.revision("permission_revision") == response.revision("permission_revision"))
            canDecline = item.decisions.any { it.personId == config.personId && it.decision == "pending" }
            canContribute = repository.hasLocalShare(access) && canDecline
        }
        val current = opening
        if (current?.id == item.id && item.state != "pending") closeOpening()
        if (opened?.pendingRequest == item.id && item.state in setOf("canceled", "expired")) clearFile()
        val message = when {
            canDecline && !canContribute -> "Este dispositivo no tiene la parte inicial del documento. Puede rechazar la solicitud."
            else -> "Solicitud ${item.id}: ${item.state}. Confirme destinatario y documento antes de aportar."
        }
        // The request belongs to this device: either its own pending opening or a file waiting on it.
        val ownRequest = (current?.id == item.id && item.state == "pending") || opened?.pendingRequest == item.id
        update {
            it.copy(
                selectedRequest = item,
                canOpen = ownRequest,
                canContribute = canContribute,
                canDecline = canDecline,
                message = message
            )
        }
    }

    fun refresh() {
        expire()
        val requestId = (opening?.id ?: opened?.pendingRequest ?: selected?.id("request_id"))
            ?: error("No hay una solicitud seleccionada.")
        try {
            inspect(requestId)
        } catch (failure: HttpFailure) {
            if (failure.status != 404 || opening?.id != requestId) throw failure
            // The server lost the request: resend the same idempotent body.
            val request = opening!!
            val response = http.json(
                "POST",
                "/access-requests",
                request.body,
                action = request.action
            )
            require(response.id("request_id") == requestId)
            select(response)
        }
    }

    fun poll() {
        val requestId = opening?.id ?: opened?.pendingRequest ?: selected?.id("request_id") ?: return
        try { inspect(requestId) } catch (failure: HttpFailure) {
            if (failure.status != 404 || opening?.id != requestId) throw failure
        }
    }

    fun contribute(confirmDeviceId: String, confirmRequestId: String) {
        val response = checkNotNull(selected)
        val item = AccessResponses.item(response)
        require(item.id == confirmRequestId && item.requesterDeviceId == confirmDeviceId)
        inspect(item.id)
        val current = checkNotNull(selected)
        val freshItem = AccessResponses.item(current)
        requireUnchangedRequest(current, response, freshItem, item)
        val access = repository.access(freshItem.documentId, freshItem.version, freshItem.intent)
        require(repository.hasLocalShare(access)) { "Este dispositivo no tiene una parte admitida." }
        require(access.id("case_id") == current.id("case_id"))
        require(access.revision("permission_revision") == current.revision("permission_revision"))
        val stored = contributions.getOrPut(freshItem.id) {
            val version = repository.version(freshItem.documentId, freshItem.version)
            val share = repository.acceptedShare(access)
            try {
                val freshTrust = repository.trust(DocumentContexts.currentDevices(access))
                val serviceId = Encoding.hex(config.serviceId, 32)
                val caseId = Encoding.hex(current.id("case_id"), 16)
                val permissionRevision = current.revision("permission_revision")
                val intentActionId = Encoding.hex(current.id("intent_action_id"), 16)
                val intent = if (freshItem.intent == "open") 1 else 2
                val intentSignature = Encoding.base64(current.text("intent_signature"), SignatureProfiles.SIGNATURE_MAX_BYTES)
                val signedRequest = Encoding.base64(current.text("signed_request"), SignatureProfiles.ACCESS_REQUEST_V2_BYTES)
                val trust = repository.atUse(access, freshTrust)
                val signed = trace.measure(
                    TraceFlow.ABRIR, DocumentTrace.CONTRIBUTE,
                    DocumentTrace.HPKE_SIGNED, DocumentTrace.HPKE_STANDARD, DocumentTrace::contributed
                ) {
                    cryptography.contribute(
                        identity,
                        serviceId,
                        caseId,
                        permissionRevision,
                        intentActionId,
                        intent,
                        intentSignature,
                        signedRequest,
                        version,
                        trust,
                        true,
                        share
                    )
                }
                PendingContribution(
                    entropy.action(),
                    buildJsonObject { put("signed_contribution", Encoding.base64(signed)) }.toString().encodeToByteArray()
                )
            } finally {
                version.envelope.fill(0)
                share?.packet?.fill(0)
            }
        }
        http.json(
            "PUT",
            "/access-requests/${freshItem.id}/contributions/${config.personId}",
            stored.body,
            action = stored.action
        )
        inspect(freshItem.id)
    }

    private fun requireUnchangedRequest(
        current: JsonObject,
        originalResponse: JsonObject,
        item: AccessItem,
        approved: AccessItem
    ) {
        val changed = current.text("signed_request") != originalResponse.text("signed_request") ||
            current.text("intent_signature") != originalResponse.text("intent_signature") ||
            current.id("case_id") != originalResponse.id("case_id") ||
            current.revision("permission_revision") != originalResponse.revision("permission_revision") ||
            item.id != approved.id ||
            item.requesterDeviceId != approved.requesterDeviceId ||
            item.state != "pending" ||
            item.intent != approved.intent
        require(!changed) { "La solicitud cambió. Revise sus datos y confirme de nuevo." }
    }

    fun decline(requestId: String) {
        require(selected?.id("request_id") == requestId) { "Revise la solicitud antes de rechazarla." }
        inspect(requestId)
        val response = checkNotNull(selected)
        val item = AccessResponses.item(response)
        require(item.state == "pending" && item.expiresAt > clock.seconds())
        require(item.decisions.any {
            it.personId == config.personId && (it.decision == "pending" || (it.decision == "declined" && requestId in declines))
        })
        val action = declines.getOrPut(requestId) { entropy.action() }
        http.json("PUT", "/access-requests/$requestId/decisions/${config.personId}", """{"decision":"decline"}""".encodeToByteArray(), action = action)
        inspect(requestId)
    }

    fun open() {
        expire()
        opened?.takeIf { it.pendingRequest != null }?.let {
            selected = files.finish(it)
            return
        }
        val request = opening ?: error("Se perdió la clave temporal; cree otra solicitud.")
        inspect(request.id)
        val item = AccessResponses.item(checkNotNull(selected))
        require(item.state == "pending" && item.requesterDeviceId == config.deviceId)
        val access = repository.access(item.documentId, item.version, item.intent)
        require(access.id("case_id") == checkNotNull(selected).id("case_id"))
        require(access.revision("permission_revision") == checkNotNull(selected).revision("permission_revision"))
        val quorum = joint.gather(request, item, access) ?: return
        try {
            joint.open(request, quorum)
            closeOpening()
            selected = files.finish(checkNotNull(opened))
        } catch (exception: Exception) {
            if (opened == null) { closeOpening(); try { http.json("POST", "/access-requests/${request.id}/cancellation", action = request.cancellationAction) } catch (_: Exception) {} }
            throw exception
        }
    }

    private fun cancellationRequestId(): String {
        opening?.id?.let { return it }
        opened?.pendingRequest?.let { return it }
        val response = selected ?: error("No hay una apertura seleccionada.")
        require(response.id("requester_device_id") == config.deviceId)
        return response.id("request_id")
    }

    fun cancel() {
        if (opening == null && opened?.sharingMode == "direct") {
            clearFile()
            update { it.copy(message = "Material local eliminado.") }
            return
        }
        val requestId = cancellationRequestId()
        try {
            val response = http.json(
                "POST",
                "/access-requests/$requestId/cancellation",
                action = opening?.cancellationAction ?: entropy.action()
            )
            require(response.id("request_id") == requestId)
            selected = response
        } finally {
            closeOpening()
            clearFile()
            update {
                it.copy(
                    canOpen = false,
                    canContribute = false,
                    canDecline = false,
                    message = "Material local eliminado. Consulte la solicitud para confirmar el cierre remoto."
                )
            }
        }
    }

    fun export(write: (String, String, ByteArray) -> Unit) {
        files.export(write)
    }

    fun clearFile() {
        files.clear(opening?.id)
    }

    fun rotationCase(): String = files.rotationCase()

    fun rotate(publish: (String, Long, String, String, String, ByteArray) -> Unit) {
        files.rotate(opening?.id, publish)
    }

    private fun closeOpening() {
        val published = opening ?: return
        opening = null
        cryptography.closeOpening(published.handle)
        published.body.fill(0)
        update {
            it.copy(pendingRequestId = opened?.pendingRequest)
        }
    }

    // A local opening expires at its deadline or after 15 minutes of monotonic time.
    private fun openingExpired(published: LocalOpening): Boolean =
        clock.seconds() >= published.expires ||
            clock.monotonicNanos() - published.started >= OPENING_LIFETIME_NANOS

    fun expire() {
        opening?.let {
            if (openingExpired(it)) {
                closeOpening()
                update { view -> view.copy(canOpen = false, message = "La apertura venció; se eliminó su clave temporal.") }
            }
        }
        if (files.completionExpired(clock.seconds())) clearFile()
    }

    fun clear() {
        try { closeOpening() } finally {
            try { clearFile() } finally {
                contributions.values.forEach { it.body.fill(0) }
                contributions.clear(); declines.clear(); selected = null
            }
        }
    }
}

/*
 * Holds the not-a-recipient message and an opening lifetime.
 */
const val NOT_A_RECIPIENT = "Este equipo no es destinatario de esta versión; pide una entrega desde otro equipo tuyo."

/**
 * 900,000,000,000 ns is 900 seconds, fifteen minutes.
 */
private const val OPENING_LIFETIME_NANOS = 900_000_000_000L
