/*
 * Creates an Android profile and starts a session from it: it checks the config, prepares keystore
 * custody, generates keys, gets a credential-protected cipher from a prompt, stores the sealed
 * profile and arms foreground watching. Each blocking step runs on IO under NonCancellable so it
 * always completes, and cancellation is only checked between steps. The created, armed and stopped
 * flags and the handle record what has been acquired, so the finally block releases exactly that.
 */
package org.veltetia.android

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import org.veltetia.core.ProfileConfig
import org.veltetia.core.SessionController

/** Create the same-actor profile and enter the active-session phase. */
suspend fun AndroidSessionModel.create(config: ProfileConfig, activity: Activity, personName: String) {
    config.validate()
    require(config.deviceClass == "android")
    val scheme = config.signatureScheme
    // Creation fails when a stored profile already exists.
    check(store.read() == null)
    val custody = KeystoreCustody.forDevice(config.deviceId)
    var created = false
    var armed = false
    var stopped = false
    var handle = 0L
    try {
        withContext(NonCancellable + Dispatchers.IO) {
            custody.prepare()
            created = true
        }
        currentCoroutineContext().ensureActive()
        if (scheme == 2) mutableLocal.value = mutableLocal.value.copy(message = "Generando claves RSA-PSS 3072…")
        withContext(NonCancellable + Dispatchers.IO) {
            handle = generateKeys(config, scheme)
        }
        currentCoroutineContext().ensureActive()
        mutableLocal.value = mutableLocal.value.copy(message = "Confirme con la credencial del dispositivo.")
        val unauthenticatedCipher = withContext(Dispatchers.IO) { custody.unauthenticatedCipher() }
        val protected = prompt(activity, unauthenticatedCipher)
        // Suspends until the foreground flow emits true.
        foreground.first { it }
        // Read once, so both later checkForeground calls compare against the same generation.
        val generation = this.generation
        lateinit var sealed: LocalProfile
        withContext(NonCancellable + Dispatchers.IO) {
            sealed = storeProfile(personName, custody, protected, handle, config)
        }
        checkForeground(activity, generation)
        withContext(NonCancellable + Dispatchers.IO) {
            stopped = watchForeground(sealed)
            armed = true
        }
        checkForeground(activity, generation)
        mutableController.value = SessionController(
            config,
            handle,
            sealed.state,
            store::write,
            deliveryStore = deliveryStore,
        )
        mutableConfig.value = config
        // The session controller now owns the key handle.
        handle = 0L
    } finally {
        // Runs on success, failure or cancellation. Before the handoff, handle still holds the
        // generated key and is released with whatever the flags mark.
        withContext(NonCancellable + Dispatchers.IO) {
            releaseResources(handle, created, armed, stopped, custody)
        }
    }
}
