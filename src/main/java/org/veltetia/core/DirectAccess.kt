/*
 * Verifies a version's envelope signature and opens directly shared versions on this device. Each
 * cryptographic call runs inside trace.measure under the ABRIR flow, so it is timed and recorded.
 * The open method gets an accepted share and the authority in use from the repository and has the
 * cryptography layer release the parts. It then decodes and holds the file, and shows
 * files.current.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal class DirectAccess(
    private val identity: Long,
    private val deviceId: String,
    private val repository: DocumentRepository,
    private val files: OpenedFiles,
    private val cryptography: DocumentCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * Reads the sharing mode only after verification succeeds; a RuntimeException becomes a
     * ClientProblem with the original failure as its cause.
     */
    fun verifiedMode(version: NativeDocumentVersion, trust: NativeDocumentTrust): String {
        val profile = DocumentTrace.envelopeProfile(version.envelope)
        try {
            trace.measure(
                flow = TraceFlow.ABRIR,
                title = DocumentTrace.VERIFY,
                primitive = DocumentTrace.signaturePrimitive(profile),
                standard = DocumentTrace.signatureStandard(profile),
                fields = { _ -> DocumentTrace.verified(version) },
            ) { cryptography.verifyVersion(identity, version, trust) }
        } catch (failure: RuntimeException) {
            throw ClientProblem("No se pudo verificar la firma de esta versión.").apply { initCause(failure) }
        }
        // The sharing mode is stored at a fixed byte offset of the envelope.
        return SharingModes.name(version.envelope[SHARING_MODE_OFFSET].toInt())
    }

    fun open(
        documentId: String,
        versionNumber: Long,
        context: JsonObject,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
    ) {
        // The share may be null; the trace then reports this device's own packet from the envelope
        // instead.
        val share = repository.acceptedShare(context)
        val released = try {
            val authority = repository.atUse(context, trust)
            trace.measure(
                flow = TraceFlow.ABRIR,
                title = DocumentTrace.OPEN_DIRECT,
                primitive = DocumentTrace.DIRECT_OPEN,
                standard = "NIST SP 800-38D · RFC 9180 §5.1",
                fields = { result -> DocumentTrace.openedDirect(share?.packet ?: DocumentTrace.ownPacket(version.envelope, deviceId), share != null, result) },
            ) { cryptography.openDirect(identity, version, authority, share) }
        } catch (unauthorized: IllegalStateException) {
            // Only the no-packet failure becomes the not-a-recipient message; any other
            // IllegalStateException propagates unchanged.
            if (unauthorized.message != NO_PACKET) throw unauthorized
            throw ClientProblem(NOT_A_RECIPIENT).apply { initCause(unauthorized) }
        } finally {
            // The share packet bytes are zeroed whether opening succeeds or fails.
            share?.packet?.fill(0)
        }
        var file: DecodedFile? = null
        try {
            // Expect the payload plus a 32-byte secret, which is wiped right away.
            require(released.size == 2 && released[1].size == 32)
            released[1].fill(0)
            file = files.decode(released[0])
            files.hold(
                LocalOpenedFile(
                    file.name,
                    file.mime,
                    file.bytes,
                    null,
                    null,
                    0L,
                    documentId,
                    versionNumber,
                    context.id("case_id"),
                    "open",
                    "direct",
                ),
            )
        } catch (failure: Throwable) {
            // A failed size check, decode or hold zeroes every released part and the decoded
            // bytes. A failing release is added as suppressed, so the first error is the one
            // thrown.
            released.forEach { it.fill(0) }
            file?.bytes?.fill(0)
            try {
                files.release(documentId, versionNumber)
            } catch (second: Throwable) {
                failure.addSuppressed(second)
            }
            throw failure
        }
        // Shows the entry that hold just set; a null current raises an error.
        files.showDirect(checkNotNull(files.current))
    }
}

private const val NO_PACKET = "insufficient authorized shares"

/**
 * Index of the envelope byte that verifiedMode reads.
 */
private const val SHARING_MODE_OFFSET = 14
