package org.veltetia.core

/**
 * A signed, structurally parsed envelope that passed its checks, plus the signer
 * material a signature sidecar needs.
 */
class SignedEnvelope(
    val info: VersionSignatureInfo,
    /** The envelope bytes. */
    val envelope: ByteArray,
    /** The length of the envelope prefix covered by the signature. */
    val signedLength: Int,
    /** The signer's DER SubjectPublicKeyInfo. */
    val signerSpki: ByteArray,
)
