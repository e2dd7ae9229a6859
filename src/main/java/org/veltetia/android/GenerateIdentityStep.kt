/*
 * Hex-encodes the config's person and device IDs, then asks the native bridge to generate the
 * given profile inside a CustodyTrace generation record.
 */
package org.veltetia.android

import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig

internal suspend fun AndroidSessionModel.generateIdentityStep(
    config: ProfileConfig,
    profile: Int
): Long {
    val personId = Encoding.hex(config.personId, 16)
    val deviceId = Encoding.hex(config.deviceId, 16)
    return CustodyTrace.generate(trace, profile) {
        NativeBridge.identityGenerateProfile(personId, deviceId, profile)
    }
}
