/*
 * Contributes to a request, passing the requester's device id and request id.
 */
package org.veltetia.android

import org.veltetia.core.AccessItem
import org.veltetia.core.SessionController

suspend fun contributeRequest(controller: SessionController, request: AccessItem) {
    controller.contribute(request.requesterDeviceId, request.id)
}
