/*
 * Immutable record of one enrollment candidate's identifiers, keys, state and expiry, with
 * data-class equality and copy.
 */
package org.veltetia.core

data class EnrollmentCandidate(
    val id: String,
    val personId: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val purpose: String,
    val replacesDeviceId: String?,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val state: String,
    val expiresAt: Long,
)
