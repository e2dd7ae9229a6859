/*
 * Seals the native handle and config with the custody and cipher under a trace, then swaps the
 * profile's name for LocalProfile.storedName(personName).
 */
package org.veltetia.android

import javax.crypto.Cipher

import org.veltetia.core.ProfileConfig

internal suspend fun AndroidSessionModel.sealProfileStep(
    custody: KeystoreCustody,
    cipher: Cipher,
    handle: Long,
    config: ProfileConfig,
    personName: String?
): LocalProfile = CustodyTrace.seal(trace) {
    custody.seal(cipher, handle, config)
}.copy(personName = LocalProfile.storedName(personName))
