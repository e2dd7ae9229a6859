/*
 * Discards a stored profile that was never enrolled. It first locks the session, then reads and
 * deletes the profile and discards its uncommitted key off the main thread. Whatever happens, it
 * reloads the model and posts a message that depends on whether the profile delete finished.
 */
package org.veltetia.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.veltetia.core.SessionController

class DiscardUnenrolledJob(
    private val controller: SessionController,
    private val model: AndroidSessionModel
) {
    suspend fun run() {
        var profileDeleted = false
        try {
            controller.lock()
            // NonCancellable keeps the read, delete and key discard from stopping partway if the
            // calling coroutine is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // If no profile is stored, checkNotNull throws, the catch swallows it, and the
                // "could not discard" message is shown.
                val profile = checkNotNull(model.store.read())
                model.store.deleteUnenrolled()
                // This is set before the key discard, so a failure in that discard still reports
                // the identity as discarded.
                profileDeleted = true
                KeystoreCustody.forDevice(profile.config.deviceId).discardUncommittedKey()
            }
        } catch (_: Exception) {
            // The outcome is reported through the message set below.
        } finally {
            model.reload()
            model.mutableLocal.value =
                model.mutableLocal.value.copy(
                    message = if (profileDeleted) {
                        "Identidad descartada. Cree una nueva con la configuración corregida."
                    } else {
                        "No se pudo descartar la identidad; sigue guardada en este dispositivo."
                    }
                )
        }
    }
}
