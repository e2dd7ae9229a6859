/*
 * Declines an access request through the controller, identified by id alone.
 */
package org.veltetia.android

import org.veltetia.core.AccessItem
import org.veltetia.core.SessionController

suspend fun declineRequest(controller: SessionController, request: AccessItem) {
    controller.declineRequest(request.id)
}
