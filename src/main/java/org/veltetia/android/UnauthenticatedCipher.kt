/*
 * Delegates directly to encryptCipher to obtain the custody's encryption Cipher.
 */
package org.veltetia.android

import javax.crypto.Cipher
import org.veltetia.core.Encoding

internal suspend fun KeystoreCustody.unauthenticatedCipher(): Cipher = encryptCipher()

/**
 * Builds the keystore DECRYPT cipher for the profile's stored 12-byte nonce,
 * without requiring user authentication.
 */
@Suppress("BlockingMethodInNonBlockingContext")
internal fun unauthenticatedCipher(custody: KeystoreCustody, profile: LocalProfile): Cipher =
    custody.decryptCipher(Encoding.base64(profile.nonce, CustodyFormat.NONCE_BYTES))
