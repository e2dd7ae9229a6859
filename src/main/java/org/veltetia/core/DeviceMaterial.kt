/*
 * Bundles a device choice with three raw byte arrays; data class equality compares these arrays by
 * reference, not content.
 */
package org.veltetia.core

data class DeviceMaterial(
    val choice: DeviceChoice,
    val bytes: ByteArray,
    val signing: ByteArray,
    val receiving: ByteArray,
)
