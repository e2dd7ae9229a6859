/*
 * Suspends while the given session controller cancels its current access.
 */
package org.veltetia.android

import org.veltetia.core.SessionController

suspend fun cancelAccess(controller: SessionController) {
    controller.cancelAccess()
}
