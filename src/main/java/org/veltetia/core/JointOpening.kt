/*
 * Carries out the joint opening of a document. gather fetches approvers' signed contributions and
 * feeds each one into a native opening handle, then reports whether the client and lawyer quorum
 * is met. open then reconstructs the file and passes it to OpenedFiles. LocalOpening holds the
 * handle and the set of persons already received, so repeated gather calls fetch each contribution
 * only once. Callers repeat gather until it returns a JointQuorum and then pass that quorum to
 * open.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal class JointOpening(
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val files: OpenedFiles,
    private val cryptography: DocumentCryptography,
    private val entropy: ClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    fun gather(local: LocalOpening, item: AccessItem, context: JsonObject): JointQuorum? {
        val trust = repository.trust(DocumentContexts.currentDevices(context))
        item.decisions.filter { it.decision == "contributed" }.forEach { decision ->
            if (decision.personId in local.received) return@forEach
            val response = http.json("GET", "/access-requests/${item.id}/contributions/${decision.personId}")
            // The fetched contribution must belong to the decision's own person and device,
            // otherwise require throws IllegalArgumentException.
            require(response.id("person_id") == decision.personId)
            require(response.id("device_id") == decision.deviceId)
            val contribution = Encoding.base64(response.text("signed_contribution"), SignatureProfiles.CONTRIBUTION_MAX_BYTES)
            repository.atUse(context, trust).let { current -> trace.measure(TraceFlow.ABRIR, DocumentTrace.RECEIVE, DocumentTrace.HPKE_SIGNED, DocumentTrace.HPKE_STANDARD, { _ -> DocumentTrace.received(contribution) }) { cryptography.receive(local.handle, current, contribution) } }
            // This is marked only after receive succeeds, so a contribution that failed is fetched
            // again on the next gather.
            local.received += decision.personId
        }
        // Access is read again so the quorum is judged against the latest state. Its case and
        // permission revision must equal those of the context the contributions were received
        // under.
        val latest = repository.access(item.documentId, item.version, item.intent)
        require(latest.id("case_id") == context.id("case_id"))
        require(latest.revision("permission_revision") == context.revision("permission_revision"))
        val currentTrust = repository.trust(DocumentContexts.currentDevices(latest))
        val current = repository.atUse(latest, currentTrust)
        val progress = cryptography.progress(local.handle, current)
        // Example: progress [x, 1, 2] with threshold 2 meets quorum. [x, 0, 3] does not, because
        // exactly one client contribution is required. Index 0 is never read.
        require(progress.size == 3); val client = progress[1]; val lawyers = progress[2]; val threshold = latest.number("threshold").toInt()
        if (client == 1 && lawyers >= threshold) return JointQuorum(latest, currentTrust, client, lawyers, threshold)
        update { it.copy(message = "Aportaciones: cliente $client/1; abogados $lawyers/$threshold.") }; return null
    }

    fun open(local: LocalOpening, quorum: JointQuorum) {
        var decoded: DecodedFile? = null; var committed = false
        try {
            val current = repository.atUse(quorum.context, quorum.trust)
            val encoded = trace.measure(TraceFlow.ABRIR, DocumentTrace.OPEN_JOINT, DocumentTrace.JOINT_OPEN, DocumentTrace.GCM_STANDARD, { sdcf: ByteArray -> DocumentTrace.openedJoint(quorum, local.received, local.intent, sdcf) }) { cryptography.open(local.handle, current) }
            // Set as soon as the native open returns. From here on, a failure with intent "open"
            // triggers files.release.
            committed = true
            decoded = files.decode(encoded)
            val completed = decoded
            files.hold(LocalOpenedFile(
                name = completed.name,
                mime = completed.mime,
                bytes = completed.bytes,
                documentId = local.documentId,
                version = local.version,
                caseId = local.caseId,
                intent = local.intent,
                sharingMode = "joint",
                pendingRequest = local.id,
                completionAction = entropy.action(),
                expires = local.expires))
        } catch (error: Exception) {
            // Zeroes any plaintext decoded before the failure so it does not stay in memory.
            decoded?.bytes?.fill(0)
            if (committed && local.intent == "open") {
                try {
                    files.release(local.documentId, local.version)
                } catch (releaseError: Throwable) {
                    // A release failure is attached to the original error instead of replacing it,
                    // so the first cause is what the caller sees.
                    error.addSuppressed(releaseError)
                }
            }
            throw error
        }
    }
}
