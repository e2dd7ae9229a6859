/*
 * Groups byte arrays with a timestamp; the generated equals compares the arrays by reference.
 */
package org.veltetia.core

data class VerifiedAuthority(
    val root: ByteArray,
    val issuer: ByteArray,
    val crl: ByteArray,
    val now: Long,
    val minimumCrl: ByteArray,
    val evidence: ByteArray,
)
