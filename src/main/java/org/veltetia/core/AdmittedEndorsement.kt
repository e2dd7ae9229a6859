/*
 * Holds an admitted endorsement's signer identity, role, profile, server time and raw byte
 * payloads; as a plain class it compares by reference.
 */
package org.veltetia.core

class AdmittedEndorsement(
    val personId: String,
    val deviceId: String,
    val role: Int,
    val profile: Int,
    val serverTime: Long,
    val sden: ByteArray,
    val signingCertificate: ByteArray,
    val displayName: String? = null,
)
