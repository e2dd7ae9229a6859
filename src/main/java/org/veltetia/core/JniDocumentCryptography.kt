/*
 * Implements DocumentCryptography by passing every call straight to NativeDocuments, with each
 * argument in the same order and no checks, copying or error handling of its own. Long parameters
 * named identity or opening are forwarded as opaque handles. Byte arrays and Array<ByteArray>
 * results cross unchanged, so callers must check result sizes themselves; JointOpening does this
 * for progress. An opening handle is fed with receive, measured with progress and then read with
 * open.
 */
package org.veltetia.core

/** Thin boundary object over the native document protocol methods. */
internal object JniDocumentCryptography : DocumentCryptography {
    override fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray =
        NativeDocuments.fileEncode(name, mime, content)

    override fun fileDecode(encoded: ByteArray): Array<ByteArray> = NativeDocuments.fileDecode(encoded)

    /**
     * Returns the native result array as it is; its length and element order are set by
     * NativeDocuments and are not checked here.
     */
    override fun seal(identity: Long, service: ByteArray, caseId: ByteArray, caseRevision: Long, uploadId: ByteArray, manifest: ByteArray, contentSDCF: ByteArray, trust: NativeDocumentTrust): Array<ByteArray> =
        NativeDocuments.seal(identity, service, caseId, caseRevision, uploadId, manifest, contentSDCF, trust)

    override fun request(identity: Long, service: ByteArray, caseId: ByteArray, permissionRevision: Long, actionId: ByteArray, intent: Int, version: NativeDocumentVersion, trust: NativeDocumentTrust, duration: Long): Array<ByteArray> =
        NativeDocuments.request(identity, service, caseId, permissionRevision, actionId, intent, version, trust, duration)

    /**
     * acceptedShare is nullable and is forwarded as null when absent.
     */
    override fun contribute(identity: Long, service: ByteArray, caseId: ByteArray, permissionRevision: Long, intentActionId: ByteArray, intent: Int, intentSignature: ByteArray, signedRequest: ByteArray, version: NativeDocumentVersion, trust: NativeDocumentTrust, approval: Boolean, acceptedShare: NativeAcceptedShare?): ByteArray =
        NativeDocuments.contribute(identity, service, caseId, permissionRevision, intentActionId, intent, intentSignature, signedRequest, version, trust, approval, acceptedShare)

    /**
     * Returns Unit, so a contribution the native side rejects can reach the caller only as a
     * thrown exception, which propagates untouched.
     */
    override fun receive(opening: Long, trust: NativeDocumentTrust, contribution: ByteArray) =
        NativeDocuments.receive(opening, trust, contribution)

    /**
     * JointOpening requires exactly three entries here and reads index 1 as the client count and
     * index 2 as the lawyer count.
     */
    override fun progress(opening: Long, trust: NativeDocumentTrust): IntArray =
        NativeDocuments.progress(opening, trust)

    /**
     * The returned bytes are what JointOpening hands to OpenedFiles.decode. Any failure from this
     * point on makes it release the file state for an "open" intent.
     */
    override fun open(opening: Long, trust: NativeDocumentTrust): ByteArray =
        NativeDocuments.open(opening, trust)

    /**
     * Takes only the handle, with no trust argument.
     */
    override fun closeOpening(opening: Long) = NativeDocuments.closeOpening(opening)

    override fun verifyVersion(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust) =
        NativeDocuments.verifyVersion(identity, version, trust)

    override fun openDirect(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust, acceptedShare: NativeAcceptedShare?): Array<ByteArray> =
        NativeDocuments.openDirect(identity, version, trust, acceptedShare)

    override fun endorse(identity: Long, documentId: ByteArray, version: Long, role: Int): ByteArray =
        NativeDocuments.endorse(identity, documentId, version, role)

    override fun verifyEndorsement(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust, personId: ByteArray, signingCertificate: ByteArray, sden: ByteArray): Array<ByteArray> =
        NativeDocuments.verifyEndorsement(identity, version, trust, personId, signingCertificate, sden)

    override fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long) =
        NativeDocuments.releaseEndorsement(identity, documentId, version)

    override fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray =
        NativeDocuments.evidenceSalt(identity, documentId, version)
}
