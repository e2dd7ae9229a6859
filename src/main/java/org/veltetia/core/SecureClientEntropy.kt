/*
 * Supplies ClientEntropy bytes from one shared SecureRandom; a size of zero yields an empty array.
 */
package org.veltetia.core

import java.security.SecureRandom

object SecureClientEntropy : ClientEntropy {
    private val random = SecureRandom()
    override fun bytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
