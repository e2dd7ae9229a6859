/*
 * Immutable state holder covering devices, delivery batch and items, authorization, action flags
 * and enrollment data. Two derived properties decide from person ids whether the registered person
 * is shown and whether it counts as used.
 */
package org.veltetia.core

/**
 * Every field has a default, so RecoveryView() is a complete empty state that copy can update.
 */
data class RecoveryView(
    val devices: List<ManagedDevice> = emptyList(),
    val batch: DeliveryBatchInfo? = null,
    val items: List<DeliveryItemInfo> = emptyList(),
    val selectedItem: DeliveryItemInfo? = null,
    val authorization: RecoveryInfo? = null,
    val backupVerified: Boolean = false,
    val restoredSourceDeviceIds: List<String> = emptyList(),
    val canDeliver: Boolean = false,
    val canAccept: Boolean = false,
    val canComplete: Boolean = false,
    val canActivate: Boolean = false,
    val pendingOperation: Boolean = false,
    val hasPendingMutation: Boolean = false,
    val isAdmin: Boolean = false,
    val candidate: EnrollmentCandidate? = null,
    val operation: DeviceOperation? = null,
    val registeredPerson: RegisteredPerson? = null,
    val hiddenRegistration: String? = null,
    val usedRegistration: String? = null,
    val approvals: List<PendingEnrollment> = emptyList(),
    val message: String = "Consulte sus dispositivos, entregas y respaldos.",
) {
    /**
     * Null when no person is set or its personId equals hiddenRegistration; with personId "p1" and
     * hiddenRegistration "p1" this yields null.
     */
    val shownRegistration: RegisteredPerson?
        get() = registeredPerson.takeUnless {
            it?.personId == hiddenRegistration
        }

    /**
     * True only when a shown person has a non-null id equal to usedRegistration, so a hidden
     * person never counts as used.
     */
    val registrationUsed: Boolean
        get() = shownRegistration?.personId.let { it != null && it == usedRegistration }
}
