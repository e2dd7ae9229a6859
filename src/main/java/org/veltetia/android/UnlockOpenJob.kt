/*
 * Opens the profile through the keystore custody and cipher inside a trace, and writes the native
 * handle into a shared LongRef.
 */
package org.veltetia.android

import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

class UnlockOpenJob(
    private val handle: Ref.LongRef,
    private val model: AndroidSessionModel,
    private val profile: LocalProfile,
    private val custody: KeystoreCustody,
    private val cipher: Cipher
) {
    fun run() {
        // Writing to the shared ref lets a separate close step read the same handle later.
        handle.element = CustodyTrace.open(model.trace, profile.version) { custody.open(cipher, profile) }
    }
}
