/*
 * Plain holder of request settings; as a non-data class it compares by identity, and
 * temporaryPublic is kept as passed.
 */
package org.veltetia.core

class RequestView(val profile: Int, val threshold: Int, val lawyers: Int, val temporaryPublic: ByteArray, val lifetimeSeconds: Long)
