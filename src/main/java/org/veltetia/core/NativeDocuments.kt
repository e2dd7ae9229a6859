/*
 * Declares JNI entry points, all implemented in native code, for encoding and decoding file
 * payloads, sealing content, verifying and opening versions, requesting and contributing with an
 * approval flag, and endorsing. Most calls take an identity Long plus a NativeDocumentVersion and
 * a NativeDocumentTrust, so callers build those holders first. An opening Long is passed to open,
 * progress and receive, and closeOpening takes that same value.
 */
package org.veltetia.core

object NativeDocuments {
    // Touching NativeBridge forces its initialization before any native call.
    init { NativeBridge }

    external fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray
    external fun fileDecode(encoded: ByteArray): Array<ByteArray>
    external fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray
    /**
     * Returns Unit, so the verification outcome cannot come back as a value.
     */
    external fun verifyVersion(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust)
    external fun openDirect(identity: Long,
                            version: NativeDocumentVersion,
                            trust: NativeDocumentTrust,
                            acceptedShare: NativeAcceptedShare? = null): Array<ByteArray>
    external fun seal(identity: Long,
                      service: ByteArray,
                      caseId: ByteArray,
                      caseRevision: Long,
                      uploadId: ByteArray,
                      manifest: ByteArray,
                      contentSDCF: ByteArray,
                      trust: NativeDocumentTrust): Array<ByteArray>
    external fun request(identity: Long,
                         service: ByteArray,
                         caseId: ByteArray,
                         permissionRevision: Long,
                         actionId: ByteArray,
                         intent: Int,
                         version: NativeDocumentVersion,
                         trust: NativeDocumentTrust,
                         duration: Long): Array<ByteArray>
    external fun open(opening: Long, trust: NativeDocumentTrust): ByteArray
    external fun progress(opening: Long, trust: NativeDocumentTrust): IntArray
    /**
     * approval is a plain Boolean, and when acceptedShare is omitted, null reaches native code.
     */
    external fun contribute(identity: Long,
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
                            acceptedShare: NativeAcceptedShare? = null): ByteArray
    /**
     * endorse and releaseEndorsement take the same identity, documentId and version triple; only
     * endorse returns bytes.
     */
    external fun endorse(identity: Long, documentId: ByteArray, version: Long, role: Int): ByteArray
    external fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long)
    external fun verifyEndorsement(identity: Long,
                                   version: NativeDocumentVersion,
                                   trust: NativeDocumentTrust,
                                   personId: ByteArray,
                                   signingCertificate: ByteArray,
                                   sden: ByteArray): Array<ByteArray>
    /**
     * Returns Unit, so accepting a contribution gives the caller no value back.
     */
    external fun receive(opening: Long, trust: NativeDocumentTrust, contribution: ByteArray)
    external fun closeOpening(opening: Long)
}
