/*
 * Holds a locally stored Android profile whose version selects, through CustodyFormat, both the
 * signature profile and the expected encrypted key length. validate checks that every field
 * matches those sizes and limits. storedName prepares a person name so that it passes the name
 * check.
 */
package org.veltetia.android

import kotlinx.serialization.Serializable
import org.veltetia.core.Encoding
import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState

@Serializable
data class LocalProfile(
    val version: Int = 1,
    val config: ProfileConfig,
    val identity: String,
    val nonce: String,
    val encryptedKeys: String,
    val state: PublicClientState = PublicClientState(),
    val personName: String? = null,
) {
    val signatureProfile: Int
        get() = CustodyFormat.profile(version)

    // Throws IllegalArgumentException when the stored profile is malformed
    fun validate() {
        // The expected ciphertext size depends on version, so changing version changes which
        // encryptedKeys lengths are accepted.
        val encryptedBytes = CustodyFormat.encryptedBytes(version)
        require(config.deviceClass == "android")
        config.validate()
        // The config's scheme must equal the one derived from version.
        require(config.signatureScheme == signatureProfile)
        // Each encoded field must yield exactly its fixed byte count.
        require(Encoding.base64(identity, CustodyFormat.IDENTITY_BYTES).size == CustodyFormat.IDENTITY_BYTES)
        require(Encoding.base64(nonce, CustodyFormat.NONCE_BYTES).size == CustodyFormat.NONCE_BYTES)
        require(Encoding.base64(encryptedKeys, encryptedBytes).size == encryptedBytes)
        personName?.let {
            // Counts code points, so a surrogate pair counts once.
            require(it.isNotBlank() && it.codePointCount(0, it.length) <= PERSON_NAME_MAX_CHARS)
        }
    }

    companion object {
        const val PERSON_NAME_MAX_CHARS = 120

        // Trimmed name, or null when it is missing, empty or too long
        fun storedName(name: String?): String? {
            // For example, "  Ana  " becomes "Ana", while "   " or null becomes null.
            val value = name?.trim().orEmpty()
            return value.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= PERSON_NAME_MAX_CHARS }
        }
    }
}
