/*
 * Integer codes for signer certificate states; valid() accepts exactly the contiguous range 1
 * through 3, so any new code must extend that range.
 */
package org.veltetia.core

/**
 * The states a verified signing certificate can be in.
 */
public object SignerCertificates {
    public const val VALID: Int = 1
    public const val REVOKED: Int = 2
    public const val OUTSIDE_VALIDITY: Int = 3

    /** Whether the value is one of the states defined here. */
    public fun valid(state: Int): Boolean = state in VALID..OUTSIDE_VALIDITY
}
