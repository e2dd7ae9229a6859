/*
 * Bundles five string fields into one value, encodable and decodable through
 * kotlinx.serialization.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class PendingDeviceMutation(
    val key: String,
    val method: String,
    val path: String,
    val action: String,
    val body: String,
)
