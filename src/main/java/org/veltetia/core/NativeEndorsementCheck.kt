/*
 * Plain holder that compares by identity, since it is not a data class.
 */
package org.veltetia.core

class NativeEndorsementCheck(val commit: ByteArray, val comparison: Int, val certificate: Int, val consistent: Boolean)
