/*
 * Decides whether a person's invitation is used up: they already have an active device, or an
 * approved initial enrollment, optionally within one device class.
 */
package org.veltetia.core

internal object InvitationValidity {
    fun used(
        personId: String,
        devices: List<ManagedDevice>,
        enrollments: List<EnrollmentCandidate>,
        deviceClass: String? = null
    ): Boolean =
        devices.any { it.personId == personId && it.state == "active" && (deviceClass == null || it.deviceClass == deviceClass) } ||
            enrollments.any {
                // Only enrollments with purpose "initial" count, so approved enrollments for any
                // other purpose leave the invitation unused.
                it.personId == personId && it.purpose == "initial" &&
                    it.state in APPROVED_STATES &&
                    (deviceClass == null || it.deviceClass == deviceClass)
            }
}
