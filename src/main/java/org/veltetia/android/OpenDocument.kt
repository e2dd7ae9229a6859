/*
 * Suspends while the given session controller opens the document.
 */
package org.veltetia.android

import org.veltetia.core.SessionController

suspend fun openDocument(controller: SessionController) {
    controller.openDocument()
}
