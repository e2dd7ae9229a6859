package org.veltetia.android

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.veltetia.core.ProfileConfig
import org.veltetia.core.ProfileJson
import org.veltetia.core.SignatureProfiles

/** Sizes, versions and associated data of a local custody blob. The
 *  serialized identity is 112 bytes in v1 and v2 alike and is part of the
 *  associated data for both, followed by the bound configuration fields. */
internal object CustodyFormat {
    const val IDENTITY_BYTES = 112
    const val NONCE_BYTES = 12
    const val TAG_BYTES = 16
    const val ECDSA_PRIVATE_BYTES = 64
    const val RSA_PSS_PRIVATE_BYTES = 2594
    const val ECDSA_VERSION = 1
    const val RSA_PSS_VERSION = 2

    private val V1_HEADER = "".toByteArray()
    private val V2_HEADER = "".toByteArray()

    /** The configuration fields committed to the associated data. */
    private val BOUND_CONFIGURATION_FIELDS = setOf(
        "apiUrl", "caUrl", "", "serviceId", "personId",
        "deviceId", "deviceClass", "label", "enrollmentPurpose", "replacesDeviceId",
    )

    fun version(profile: Int): Int = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> ECDSA_VERSION
        SignatureProfiles.RSA_PSS_3072 -> RSA_PSS_VERSION
        else -> throw IllegalArgumentException("Unknown signature profile.")
    }

    fun profile(version: Int): Int = when (version) {
        ECDSA_VERSION -> SignatureProfiles.ECDSA_SECP256K1
        RSA_PSS_VERSION -> SignatureProfiles.RSA_PSS_3072
        else -> throw IllegalArgumentException("Unknown custody version.")
    }

    fun privateBytes(version: Int): Int = when (version) {
        ECDSA_VERSION -> ECDSA_PRIVATE_BYTES
        RSA_PSS_VERSION -> RSA_PSS_PRIVATE_BYTES
        else -> throw IllegalArgumentException("Unknown custody version.")
    }

    fun encryptedBytes(version: Int): Int = privateBytes(version) + TAG_BYTES

    /** The associated data for a custody blob of [version] holding [identity]. */
    fun context(
        version: Int,
        config: ProfileConfig,
        identity: ByteArray,
    ): ByteArray {
        require(identity.size == IDENTITY_BYTES)
        val bound = boundConfiguration(config)
        return when (version) {
            // v1 associated data carries no profile byte.
            ECDSA_VERSION -> V1_HEADER + identity + bound
            RSA_PSS_VERSION -> V2_HEADER + byteArrayOf(profile(version).toByte()) + identity + bound
            else -> throw IllegalArgumentException("Unknown custody version.")
        }
    }

    private fun boundConfiguration(config: ProfileConfig): ByteArray {
        val all = ProfileJson.json.encodeToJsonElement(ProfileConfig.serializer(), config).jsonObject
        val bound = all.filterKeys { it in BOUND_CONFIGURATION_FIELDS }
        return JsonObject(bound).toString().toByteArray()
    }
}
