/*
 * Builds a signed document access request and wraps it in a LocalOpening. prepare hex-encodes the
 * service, case and action identifiers, then calls cryptography.request inside a traced
 * measurement, which returns three byte arrays: a native handle, the signed request and an intent
 * signature. The signed request and the intent fields are packed into a JSON byte payload that the
 * opening carries. If anything fails after the handle is read, the payload is zeroed and the
 * native opening is closed before the error is rethrown.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Prepares signed access requests for opening documents. */
class DocumentRequestProtocol(
    private val config: ProfileConfig,
    private val identity: Long,
    private val clock: ClientClock,
    private val cryptography: DocumentCryptography,
    private val entropy: ClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    /** Signs one native access request and ties its binary material to the opening lifetime. */
    fun prepare(
        documentId: String,
        versionNumber: Long,
        intent: String,
        context: JsonObject,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust
    ): LocalOpening {
        // This value is drawn fresh for each request; its hex form is signed, and the raw value is
        // kept in the opening.
        val documentAction = entropy.action()
        val serviceId = Encoding.hex(config.serviceId, 32)
        val caseId = Encoding.hex(context.id("case_id"), 16)
        val permissionRevision = context.revision("permission_revision")
        val action = Encoding.hex(documentAction, 16)
        val signed = trace.measure(
            flow = TraceFlow.ABRIR,
            DocumentTrace.REQUEST,
            DocumentTrace.DEVICE_SIGNATURE,
            fields = DocumentTrace::requested
        ) {
            cryptography.request(
                identity,
                serviceId,
                caseId,
                permissionRevision,
                action,
                if (intent == "open") 1 else 2,
                version,
                trust,
                900L
            )
        }
        // These checks sit outside the try, so if one fails here the error is thrown without
        // calling closeOpening.
        require(signed.isNotEmpty() && signed[0].size == Long.SIZE_BYTES)
        val materialHandle = Encoding.int64(signed[0], 0)
        check(materialHandle > 0L)
        // This is declared outside the try so the catch can wipe the payload even if building the
        // LocalOpening fails after the payload exists.
        var bearerMaterial: ByteArray? = null
        return try {
            require(
                signed.size == 3 &&
                    SignatureProfiles.accessRequestSizeValid(signed[1].size)
            )
            val signedRequest = signed[1]
            // Nonce and expiry sit at fixed offsets inside the signed request.
            val nonce = Encoding.hex(signedRequest.copyOfRange(185, 201))
            val expires = Encoding.int64(signedRequest, 241)
            bearerMaterial = buildJsonObject {
                put("signed_request", Encoding.base64(signedRequest))
                put("case_id", context.id("case_id"))
                put("permission_revision", context.text("permission_revision"))
                put("intent", intent)
                put("intent_signature", Encoding.base64(signed[2]))
            }.toString().encodeToByteArray()
            LocalOpening(
                materialHandle,
                nonce,
                documentId,
                versionNumber,
                expires,
                clock.monotonicNanos(),
                documentAction,
                bearerMaterial,
                context.id("case_id"),
                intent,
                entropy.action()
            )
        } catch (error: Throwable) {
            // Zeroing the payload and closing the handle keep a failed prepare from leaving
            // request material or a native opening alive. A failure to close is attached as
            // suppressed, so the original error is still the one thrown.
            bearerMaterial?.fill(0)
            runCatching { cryptography.closeOpening(materialHandle) }.onFailure { error.addSuppressed(it) }
            throw error
        }
    }
}
