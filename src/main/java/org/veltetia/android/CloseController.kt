/*
 * Locks the controller, then reloads the model even if locking throws.
 */
package org.veltetia.android

import org.veltetia.core.SessionController

internal suspend fun AndroidSessionModel.closeController(controller: SessionController) {
    try {
        controller.lock()
    } finally {
        reload()
    }
}
