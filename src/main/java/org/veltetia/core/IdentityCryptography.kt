/*
 * Declares the operations an identity back end must offer, each keyed by a Long handle that
 * selects one identity's key material: public key export, certificate validation, local encryption
 * bound to a service, resource and purpose, login and enrollment signing, and PEM export. close
 * takes the same handle, and nothing in the interface itself fixes an order of calls.
 */
package org.veltetia.core

interface IdentityCryptography {
    fun identityPublic(handle: Long): Array<ByteArray>
    fun signingProfile(handle: Long): Int

    fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray,
    ): ByteArray

    fun protectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        plaintext: ByteArray,
    ): ByteArray

    fun unprotectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        wire: ByteArray,
    ): ByteArray

    fun signLogin(
        handle: Long,
        service: ByteArray,
        challenge: ByteArray,
        now: Long,
    ): ByteArray

    fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long,
    ): Array<ByteArray>

    fun exportSigningPem(handle: Long, password: ByteArray): Array<ByteArray>

    fun close(handle: Long)
}
