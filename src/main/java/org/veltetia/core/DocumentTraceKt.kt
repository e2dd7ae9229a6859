/*
 * Private file-level constants for the sizes and labels that DocumentTrace writes as literals. The
 * sizes are 32-byte keys, commitments and X25519 privates, the 15-byte envelope prefix, the 4-byte
 * manifest length, the 16-byte HPKE tag and the 512-byte shown ciphertext.
 */
@file:JvmName("DocumentTraceKt")

package org.veltetia.core

private const val CONTRIBUTION_HPKE_INFO = "SDOC-ACCESS-CONTRIBUTION-HPKE-v1"

private const val CONTRIBUTION_SIGN_LABEL = "SDOC-ACCESS-CONTRIBUTION-SIGN-v1"

private const val DOCUMENT_KEY_BYTES = 32

private const val ENDORSEMENT_SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"

private const val ENVELOPE_PREFIX_BYTES = 15

private const val HPKE_TAG_BYTES = 16

private const val INTENT_LABEL = "SDOC-ACCESS-INTENT-v1"

private const val MANIFEST_LENGTH_BYTES = 4

private const val REQUEST_SIGN_LABEL = "SDOC-ACCESS-REQUEST-SIGN-v1"

private const val SHARE_HPKE_INFO = "SDOC-SHARE-HPKE-v1"

private const val SHARE_SIGN_LABEL = "SDOC-SHARE-SIGN-v1"

private const val SHOWN_PREFIX_BYTES = 512

private const val UPLOAD_LABEL = "SDOC-UPLOAD-v1"

private const val X25519_PRIVATE_BYTES = 32
