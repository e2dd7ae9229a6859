/*
 * Holds one sealed share's fields; as a plain class, instances compare by identity, not content.
 */
package org.veltetia.core

class SealedShareView(val profile: Int, val suite: String, val person: String, val device: String?, val role: Int, val index: Int, val enc: ByteArray, val ciphertext: ByteArray, val signature: ByteArray)
