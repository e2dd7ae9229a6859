/*
 * Declares the JNI entry points of the sdoc_client_jni native library and loads it once, when the
 * object is first touched. Identity and vault calls return Long handles, which later calls take as
 * their first argument and which close releases. The Kotlin wrappers only supply a default profile
 * of 1.
 */
package org.veltetia.core

import java.io.File

internal object NativeBridge {
    init {
        // Setting the system property sdoc.native.disabled to true makes this check throw, so the
        // object fails to initialize and no native call can run.
        check(!java.lang.Boolean.getBoolean("sdoc.native.disabled")) {
            "Native cryptography is disabled in this JVM."
        }
        val resources = System.getProperty("compose.application.resources.dir")
        // Without a Compose resources directory, the library is searched on java.library.path.
        // Otherwise the platform file name from mapLibraryName, such as libsdoc_client_jni.so on
        // Linux, is loaded from that directory.
        if (resources == null) System.loadLibrary("sdoc_client_jni")
        else System.load(File(resources, System.mapLibraryName("sdoc_client_jni")).absolutePath)
    }

    external fun identityGenerateProfile(
        person: ByteArray,
        device: ByteArray,
        profile: Int,
    ): Long
    external fun identityImport(expected: ByteArray, privateKeys: ByteArray): Long
    external fun identityExport(handle: Long): ByteArray
    external fun identityExportPem(handle: Long, password: ByteArray): Array<ByteArray>
    external fun identityPublic(handle: Long): Array<ByteArray>
    external fun identityProfile(handle: Long): Int
    external fun signLogin(handle: Long, service: ByteArray, challenge: ByteArray, now: Long): ByteArray
    external fun close(handle: Long)
    external fun vaultCreateProfile(
        person: ByteArray,
        device: ByteArray,
        password: ByteArray,
        profile: Int,
    ): ByteArray
    external fun vaultIdentity(wire: ByteArray): ByteArray
    /**
     * Returns a Long handle, like identityImport, built from a vault wire, an expected value and a
     * password.
     */
    external fun vaultOpen(wire: ByteArray, expected: ByteArray, password: ByteArray): Long
    external fun vaultRewrap(
        wire: ByteArray,
        expected: ByteArray,
        oldPassword: ByteArray,
        newPassword: ByteArray,
    ): ByteArray

    fun vaultCreate(person: ByteArray, device: ByteArray, password: ByteArray,
                     profile: Int = 1): ByteArray =
        vaultCreateProfile(person, device, password, profile)

    fun identityGenerate(person: ByteArray, device: ByteArray, profile: Int = 1): Long =
        identityGenerateProfile(person, device, profile)

    external fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray,
    ): ByteArray
    external fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long,
    ): Array<ByteArray>
    external fun sha3(parts: Array<ByteArray>): ByteArray
    external fun protectLocal(
        handle: Long, service: ByteArray, resource: ByteArray, purpose: Int,
        plaintext: ByteArray,
    ): ByteArray
    /**
     * Mirrors protectLocal's parameters, taking the protected wire in place of the plaintext.
     */
    external fun unprotectLocal(
        handle: Long, service: ByteArray, resource: ByteArray, purpose: Int,
        wire: ByteArray,
    ): ByteArray
}
