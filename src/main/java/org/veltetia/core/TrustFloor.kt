/*
 * Serializable record pairing an authority and a number with an observation time.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class TrustFloor(
    val authority: String,
    val number: String,
    val observedAt: Long,
)
