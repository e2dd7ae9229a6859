package org.veltetia.core

/**
 * A short fingerprint of a verified signer, for display.
 */
public object SigningFingerprint {
    /** The short fingerprint of a verified signer's key hash. */
    public fun short(hashHex: String): String = InvitationCodec.fingerprint(hashHex)
}
