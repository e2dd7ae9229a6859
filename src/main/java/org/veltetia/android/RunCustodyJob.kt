/*
 * Runs a custody operation and reloads the model however it ends. Each failure type maps to its
 * own user-facing message, while cancellation reloads with no message. The finally block always
 * clears custodyActivity and the busy flag, even if a catch branch throws.
 */
package org.veltetia.android

import java.util.concurrent.CancellationException

class RunCustodyJob(
    private val operation: suspend () -> Unit,
    private val model: AndroidSessionModel
) {
    suspend fun run() {
        try {
            operation()
            model.reload()
        } catch (_: CancellationException) {
            model.reload()
        } catch (_: AuthenticationCancelled) {
            model.reload()
            model.mutableLocal.value =
                model.mutableLocal.value.copy(
                    message = "Autenticación cancelada. Identidad bloqueada."
                )
        } catch (_: LinkageError) {
            model.reload()
            model.mutableLocal.value =
                model.mutableLocal.value.copy(
                    message =
                        "La instalación no incluye una biblioteca nativa compatible. " +
                            "Reinstale una versión compatible y conserve su identidad local."
                )
        } catch (_: Exception) {
            model.reload()
            model.mutableLocal.value =
                model.mutableLocal.value.copy(
                    message = "No fue posible desbloquear. Revise la credencial del dispositivo; no se reemplazó su identidad."
                )
        } finally {
            model.custodyActivity = null
            model.mutableLocal.value = model.mutableLocal.value.copy(busy = false)
        }
    }
}
