/*
 * Implements IdentityCryptography by sending each call directly to NativeBridge, using the Long
 * identity handle that every method takes first. Some names differ: signingProfile calls
 * identityProfile, and exportSigningPem calls identityExportPem. Arguments keep their order, and
 * results and exceptions come back unchanged.
 */
package org.veltetia.core

/** Device identity boundary over the native bridge. */
internal object JniIdentityCryptography : IdentityCryptography {
    override fun identityPublic(handle: Long): Array<ByteArray> = NativeBridge.identityPublic(handle)
    override fun signingProfile(handle: Long): Int = NativeBridge.identityProfile(handle)
    override fun exportSigningPem(handle: Long, password: ByteArray): Array<ByteArray> =
        NativeBridge.identityExportPem(handle, password)

    override fun close(handle: Long) = NativeBridge.close(handle)

    /**
     * now is forwarded as given; this object reads no clock of its own.
     */
    override fun signLogin(handle: Long, service: ByteArray, challenge: ByteArray, now: Long): ByteArray =
        NativeBridge.signLogin(handle, service, challenge, now)

    override fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long
    ): Array<ByteArray> =
        NativeBridge.enrollmentProof(handle, service, enrollment, transcript, encapsulatedKey, ciphertext, now)

    override fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray
    ): ByteArray = NativeBridge.validateCertificates(handle, root, issuer, crl, signing, receiving, now, minimumCrl)

    /**
     * protectLocal and unprotectLocal take the same service, resource and purpose parameters in
     * the same order. Nothing here checks that a wire value is unprotected with the values it was
     * protected with.
     */
    override fun protectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        plaintext: ByteArray
    ): ByteArray = NativeBridge.protectLocal(handle, service, resource, purpose, plaintext)

    override fun unprotectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        wire: ByteArray
    ): ByteArray = NativeBridge.unprotectLocal(handle, service, resource, purpose, wire)
}
