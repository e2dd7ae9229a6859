/*
 * Declares file-private byte lengths: 16 for identifiers, 12 for nonces.
 */
package org.veltetia.android

private const val IDENTIFIER_BYTES = 16
private const val NONCE_BYTES = 12
