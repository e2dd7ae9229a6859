/*
 * Serializable enrollment draft; the proof fields and state default to null, so decoded input may
 * omit them.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentDraft(
    val id: String,
    val capabilityCiphertext: String,
    val requestJson: String,
    val createAction: String,
    val proofAction: String? = null,
    val proofCiphertext: String? = null,
    val state: String? = null,
)
