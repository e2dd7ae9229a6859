/*
 * Suspends while the given session controller refreshes its access.
 */
package org.veltetia.android

import org.veltetia.core.SessionController

suspend fun refreshAccess(controller: SessionController) {
    controller.refreshAccess()
}
