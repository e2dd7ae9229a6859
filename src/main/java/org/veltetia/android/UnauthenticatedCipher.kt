/*
 * Delegates directly to encryptCipher to obtain the custody's encryption Cipher.
 */
package org.veltetia.android

import javax.crypto.Cipher

internal suspend fun KeystoreCustody.unauthenticatedCipher(): Cipher = encryptCipher()
