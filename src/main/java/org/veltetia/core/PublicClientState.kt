/*
 * Holds the client's whole serializable state as one value, and every field has a default, so an
 * empty encoding decodes to a fresh state.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class PublicClientState(
    val enrollment: EnrollmentDraft? = null,
    val certificates: StoredCertificates? = null,
    val trust: TrustFloor? = null,
    val recovery: RecoveryProgress = RecoveryProgress(),
    val pendingEndorsements: List<PendingEndorsement> = emptyList(),
    val endorsementAlarms: List<EndorsementAlarm> = emptyList(),
    val caseModes: Map<String, String> = emptyMap(),
)
