/*
 * Groups the inputs that NativeRecovery.deliver and verifyDelivery take as one item; the generated
 * equals and hashCode compare its arrays by reference, not by content.
 */
package org.veltetia.core

data class NativeDeliveryInput(
    val context: ByteArray,
    val manifest: ByteArray,
    val sourcePacket: ByteArray,
    val sourceSigningCertificate: ByteArray,
    val sourceReceivingCertificate: ByteArray,
    val recipientSigningCertificate: ByteArray,
    val recipientReceivingCertificate: ByteArray,
    val sourceAdmittedAt: Long,
)
