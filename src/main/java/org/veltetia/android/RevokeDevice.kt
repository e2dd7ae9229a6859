/*
 * Asks the controller to revoke the device with this id, giving the selected reason.
 */
package org.veltetia.android

import org.veltetia.core.SessionController

internal suspend fun revokeDevice(
    controller: SessionController,
    id: String,
    selectedReason: String,
) {
    controller.revokeDevice(id, selectedReason)
}
