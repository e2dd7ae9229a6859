/*
 * Holds one enrollment request as received, with a device that may replace another. Its four label
 * and fingerprint properties have custom getters and no backing field, so they are recomputed from
 * the raw fields on every access.
 */
package org.veltetia.core

data class PendingEnrollment(
    val id: String,
    val personId: String,
    val personName: String,
    val personKind: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val purpose: String,
    val replacesDeviceId: String?,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val state: String,
    val expiresAt: Long,
) {
    val kindLabel: String get() = EnrollmentLabels.kind(personKind)
    val classLabel: String get() = EnrollmentLabels.deviceClass(deviceClass)
    val purposeLabel: String get() = EnrollmentLabels.purpose(purpose)
    val signingFingerprint: String get() = SigningFingerprint.short(signingKeyHash)
}
