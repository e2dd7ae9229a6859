/*
 * Asks the controller to inspect a request, passing only its id.
 */
package org.veltetia.android

import org.veltetia.core.AccessItem
import org.veltetia.core.SessionController

suspend fun inspectRequest(controller: SessionController, request: AccessItem) {
    controller.inspectRequest(request.id)
}
