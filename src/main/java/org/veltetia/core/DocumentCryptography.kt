/*
 * Declares the native cryptographic operations used for documents, where identities and openings
 * are Long handles and keys, signatures, envelopes and contents travel as byte arrays. The calls
 * that take an opening handle share it: receive adds a contribution, progress reports integers,
 * open returns bytes and closeOpening takes the same handle. Most calls also take a
 * NativeDocumentTrust, which DocumentRepository.atUse stamps with the current time after checking
 * that the context is still fresh.
 */
package org.veltetia.core

interface DocumentCryptography {
    fun closeOpening(opening: Long)
    /**
     * acceptedShare defaults to null, matching DocumentRepository.acceptedShare, which yields null
     * when this device's share comes from the manifest.
     */
    fun contribute(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        permissionRevision: Long,
        intentActionId: ByteArray,
        intent: Int,
        intentSignature: ByteArray,
        signedRequest: ByteArray,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        approval: Boolean,
        acceptedShare: NativeAcceptedShare? = null,
    ): ByteArray
    /**
     * Endorsements are addressed by identity, document id and version, and releaseEndorsement
     * takes the same triple.
     */
    fun endorse(identity: Long, documentId: ByteArray, version: Long, role: Int): ByteArray
    fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray
    fun fileDecode(encoded: ByteArray): Array<ByteArray>
    fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray
    fun open(opening: Long, trust: NativeDocumentTrust): ByteArray
    fun openDirect(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        acceptedShare: NativeAcceptedShare? = null,
    ): Array<ByteArray>
    fun progress(opening: Long, trust: NativeDocumentTrust): IntArray
    fun receive(opening: Long, trust: NativeDocumentTrust, contribution: ByteArray)
    fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long)
    fun request(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        permissionRevision: Long,
        actionId: ByteArray,
        intent: Int,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        duration: Long,
    ): Array<ByteArray>
    fun seal(
        identity: Long,
        service: ByteArray,
        caseId: ByteArray,
        caseRevision: Long,
        uploadId: ByteArray,
        manifest: ByteArray,
        contentSDCF: ByteArray,
        trust: NativeDocumentTrust,
    ): Array<ByteArray>
    fun verifyEndorsement(
        identity: Long,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        personId: ByteArray,
        signingCertificate: ByteArray,
        sden: ByteArray,
    ): Array<ByteArray>
    fun verifyVersion(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust)
}
