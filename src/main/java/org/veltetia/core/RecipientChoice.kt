/*
 * Holds one recipient person with a kind, share index and device choices.
 */
package org.veltetia.core

data class RecipientChoice(
    val personId: String,
    val kind: String,
    val shareIndex: Int,
    val devices: List<DeviceChoice>,
)
