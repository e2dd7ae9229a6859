/*
 * Provides identifiers and byte limits for the two signature schemes, and ties access-request
 * sizes to a scheme.
 */
package org.veltetia.core

internal object SignatureProfiles {
    const val ECDSA_SECP256K1 = 1
    const val RSA_PSS_3072 = 2
    const val SIGNATURE_MAX_BYTES = 384
    const val ENROLLMENT_TRANSCRIPT_MAX_BYTES = 645
    const val ACCESS_REQUEST_MIN_BYTES = 258
    const val ACCESS_REQUEST_V1_MAX_BYTES = 322
    const val ACCESS_REQUEST_V2_BYTES = 635
    const val RSA_PSS_SIGNATURE_BYTES = 384
    const val ECDSA_SIGNATURE_MAX_BYTES = 72
    const val SHARE_PACKET_MAX_BYTES = 691
    const val CONTRIBUTION_MAX_BYTES = 819
    const val ENVELOPE_MAX_BYTES = 16_980_274

    /**
     * Unknown profiles get a fallback label instead of an exception.
     */
    fun label(profile: Int): String = when (profile) {
        ECDSA_SECP256K1 -> "ECDSA secp256k1"
        RSA_PSS_3072 -> "RSA-PSS 3072"
        else -> "Esquema desconocido"
    }

    /**
     * Accepts sizes valid under either scheme: 258 through 322 inclusive, or exactly 635. For
     * example, 400 fails.
     */
    fun accessRequestSizeValid(size: Int): Boolean =
        size in ACCESS_REQUEST_MIN_BYTES until (ACCESS_REQUEST_V1_MAX_BYTES + 1) ||
            size == ACCESS_REQUEST_V2_BYTES

    /**
     * ECDSA accepts only the 258–322 range and RSA-PSS only 635, so a 635-byte request under ECDSA
     * is rejected.
     */
    fun accessRequestSizeValid(profile: Int, size: Int): Boolean = when (profile) {
        ECDSA_SECP256K1 -> size in ACCESS_REQUEST_MIN_BYTES until (ACCESS_REQUEST_V1_MAX_BYTES + 1)
        RSA_PSS_3072 -> size == ACCESS_REQUEST_V2_BYTES
        else -> false
    }

    fun valid(profile: Int): Boolean =
        profile == ECDSA_SECP256K1 || profile == RSA_PSS_3072
}
