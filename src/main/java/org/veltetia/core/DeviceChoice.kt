/*
 * Identifies one device of a person, with a display label and device class.
 */
package org.veltetia.core

data class DeviceChoice(
    val personId: String,
    val deviceId: String,
    val label: String,
    val deviceClass: String,
)
