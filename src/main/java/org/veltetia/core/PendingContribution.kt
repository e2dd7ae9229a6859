/*
 * Pairs an action name with a raw byte body.
 */
package org.veltetia.core

internal data class PendingContribution(val action: String, val body: ByteArray)
