/*
 * Checks ProfileConfig.validate against a base config that passes: a copy with one field changed
 * must either pass or be refused with IllegalArgumentException, and two of the refusals must carry
 * exact messages.
 */
package org.veltetia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProfileConfigTest {
    private val config = ProfileConfig(
        apiUrl = "https://api.example.test",
        caUrl = "https://ca.example.test",
        rootDer = Encoding.base64(byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x01)),
        serviceId = "ab".repeat(32),
        personId = "cd".repeat(16),
        deviceId = "ef".repeat(16),
        deviceClass = "android",
        label = "Teléfono",
    )

    /**
     * Returns the thrown exception so that callers can compare its message; the test fails if
     * validate accepts the config.
     */
    private fun refused(bad: ProfileConfig) = assertThrows(IllegalArgumentException::class.java) { bad.validate() }

    @Test
    fun aReplacementNamesAnotherDeviceAndOnlyAReplacementDoes() {
        config.copy(enrollmentPurpose = "replace", replacesDeviceId = "12".repeat(16)).validate()
        refused(config.copy(enrollmentPurpose = "replace"))
        refused(config.copy(enrollmentPurpose = "link", replacesDeviceId = "12".repeat(16)))
        // A replacement may not name the device being enrolled as the device it replaces.
        refused(config.copy(enrollmentPurpose = "replace", replacesDeviceId = config.deviceId))
    }

    @Test
    fun addressesLabelsAndSchemesAreCheckedWithTheirMessages() {
        config.validate()
        assertEquals(HTTPS_ROOT_MESSAGE, refused(config.copy(caUrl = "https://ca.example.test/?x=1")).message)
        assertEquals("Esquema de firma desconocido.", refused(config.copy(signatureScheme = 3)).message)
        config.copy(label = "😀".repeat(80)).validate()
        refused(config.copy(label = ""))
        refused(config.copy(deviceClass = "tablet"))
    }
}
