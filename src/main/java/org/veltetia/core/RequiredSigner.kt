/*
 * Signer requirement keyed by personId and role; displayName and signatureProfile default to null.
 */
package org.veltetia.core

data class RequiredSigner(val personId: String, val role: Int, val displayName: String? = null, val signatureProfile: Int? = null)
