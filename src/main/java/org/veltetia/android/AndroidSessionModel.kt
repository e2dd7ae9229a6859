/*
 * Manages the Android side of one stored profile. It publishes the local profile view, the open
 * SessionController and its config as StateFlows, and it sends invitation input through
 * IntakeRunner. Create and unlock both get a Keystore cipher on IO, show a device prompt and wait
 * until the Activity is started again. They then read the generation, write or open the session
 * without cancellation, and publish only if checkForeground passes. Stopping, locking, destroying
 * the Activity and discarding all bump generation and may cancel the custody job. Every closed
 * controller ends with reload, which rebuilds LocalView from the store.
 */
package org.veltetia.android

import android.app.Activity
import javax.crypto.Cipher
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.veltetia.core.ClientProblem
import org.veltetia.core.CryptoTrace
import org.veltetia.core.DurableDeliveryStore
import org.veltetia.core.Encoding
import org.veltetia.core.ProfileConfig
import org.veltetia.core.SessionController
import org.veltetia.core.SignatureProfiles
import org.veltetia.core.UnavailableDeliveryStore

/* File-private byte lengths: 16 for identifiers, 12 for nonces. */
private const val IDENTIFIER_BYTES = 16
private const val NONCE_BYTES = 12

class AndroidSessionModel(
    internal val store: AndroidProfileStore,
    internal val deliveryStore: DurableDeliveryStore = UnavailableDeliveryStore,
    internal val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * Main.immediate keeps every field change on the main thread, and the SupervisorJob means a
     * failed launch does not cancel the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var custodyJob: Job? = null
    internal var custodyActivity: Activity? = null
    /**
     * Epoch counter. Custody operations read it after the prompt, and checkForeground rejects
     * their result if it has changed since then.
     */
    internal var generation: Long = 0
    private var promptVisible = false
    internal val mutableLocal = MutableStateFlow(LocalView())
    internal val mutableController = MutableStateFlow<SessionController?>(null)
    internal val mutableConfig = MutableStateFlow<ProfileConfig?>(null)
    /**
     * Set only by started and stopped. Create and unlock suspend on it after the prompt until it
     * becomes true again.
     */
    internal val foreground = MutableStateFlow(false)

    val local: StateFlow<LocalView> = mutableLocal
    val controller: StateFlow<SessionController?> = mutableController
    val config: StateFlow<ProfileConfig?> = mutableConfig
    internal val intake = InvitationIntake()
    private val intakeRunner = IntakeRunner(scope, intake)

    init {
        reload()
    }

    /**
     * The whole view is replaced, so fields not passed here, such as busy, take LocalView's
     * defaults. A stored profile clears any pending intake. A read failure yields exists and
     * unavailable, which makes runCustody refuse and invitation links be ignored.
     */
    internal fun reload() {
        try {
            val stored = store.read()
            if (stored != null) intake.clear()
            mutableLocal.value = LocalView(
                exists = stored != null,
                signatureProfile = stored?.signatureProfile,
                deviceLabel = stored?.config?.label.orEmpty(),
                personName = stored?.personName,
            )
        } catch (_: Exception) {
            mutableLocal.value = LocalView(
                exists = true,
                unavailable = true,
                message = "No se pudo abrir el almacén. Conserve sus datos y solicite recuperación.",
            )
        }
    }

    /**
     * Dropped once a profile exists or the store is unavailable, because both set exists.
     */
    fun receiveInvitationLink(text: String, replayed: Boolean) {
        if (mutableLocal.value.exists) return
        intakeRunner.receiveLink(text, replayed)
    }

    fun receiveInvitationText(text: String) {
        intakeRunner.receive(text)
    }

    /**
     * Snapshot of the pending invitation intake.
     */
    internal fun savedInvitation(): IntakeSnapshot = intake.snapshot()

    internal fun restoreInvitation(saved: IntakeSnapshot) {
        if (mutableLocal.value.exists) return
        intakeRunner.restore(saved)
    }

    fun retryInvitation() {
        intakeRunner.retry()
    }

    fun discardInvitation() {
        intakeRunner.discard()
    }

    /**
     * Returns the problem message when the intake cannot build a config. Otherwise it returns null
     * even when runCustody declines to start.
     */
    fun createFromInvitation(activity: Activity, label: String): String? {
        val config = try {
            intake.profileConfig(label, Encoding.action())
        } catch (problem: ClientProblem) {
            return problem.message
        }
        create(activity, config, intake.personName())
        return null
    }

    fun started() { foreground.value = true }

    fun stopped() {
        foreground.value = false
        generation += 1
        // While a device prompt is showing the custody job keeps running; the
        // bumped generation and cleared foreground flag make its foreground
        // check fail before anything is published.
        if (!promptVisible) custodyJob?.cancel()
        closeController()
    }

    /**
     * Unlike stopped, this cancels whatever prompt is showing and also clears the crypto trace.
     */
    fun lock() {
        generation += 1
        custodyJob?.cancel()
        trace.clear()
        closeController()
    }

    /**
     * Only the Activity that started the running custody job can cancel it. custodyActivity is
     * reset when that job ends.
     */
    fun destroyed(activity: Activity) {
        if (custodyActivity === activity) {
            generation += 1
            custodyJob?.cancel()
        }
    }

    /**
     * A stale controller reference, or a session that is busy or authenticated, is ignored.
     */
    fun discardUnenrolled(controller: SessionController) {
        val current = mutableController.value ?: return
        if (current !== controller) return
        val view = current.state.value
        if (view.busy || view.authenticated) return
        // Only an idle, unauthenticated session is discarded.
        generation += 1
        custodyJob?.cancel()
        mutableController.value = null
        mutableConfig.value = null
        mutableLocal.value = mutableLocal.value.copy(
            busy = true,
            message = "Descartando la identidad sin alta…",
        )
        // Locks the controller, then deletes the unenrolled profile and its Keystore key.
        scope.launch { DiscardUnenrolledJob(current, this@AndroidSessionModel).run() }
    }

    /**
     * Busy stays set until reload replaces the view after the lock finishes.
     */
    private fun closeController() {
        val current = mutableController.value ?: return
        mutableController.value = null
        mutableConfig.value = null
        mutableLocal.value = mutableLocal.value.copy(busy = true, message = "Bloqueando identidad…")
        // SessionController.lock runs to completion even if the launching job is cancelled.
        scope.launch { closeController(current) }
    }

    /**
     * Runs the extension create below. If the first checkForeground fails, nothing is stored and
     * the new key is deleted; if the second fails, the profile is already written, and runCustody
     * reports failure after reloading, so the stored identity can be unlocked.
     */
    fun create(activity: Activity, config: ProfileConfig, personName: String? = null) =
        runCustody(activity) { create(config, activity, personName) }

    fun unlock(activity: Activity) = runCustody(activity) {
        // Throws when nothing is stored, and runCustody turns that into its failure message.
        val stored = checkNotNull(store.read())
        val custody = KeystoreCustody.forDevice(stored.config.deviceId)
        val unauthenticated = withContext(Dispatchers.IO) {
            unauthenticatedCipher(custody, stored)
        }
        val bound = prompt(activity, unauthenticated)
        foreground.first { it }
        val epoch = generation
        // A non-zero handle means an opened session that nobody owns yet. The finally block
        // releases it if checkForeground or the controller construction throws.
        val handle = Ref.LongRef()
        try {
            // Opening the session finishes even if the Activity goes away;
            // publication is rejected afterwards by the foreground check.
            withContext(NonCancellable + Dispatchers.IO) {
                UnlockOpenJob(handle, this@AndroidSessionModel, stored, custody, bound).run()
            }
            checkForeground(activity, epoch)
            mutableController.value = SessionController(
                stored.config,
                handle.element,
                stored.state,
                store::updateState,
                deliveryStore = deliveryStore,
            )
            mutableConfig.value = stored.config
            // The controller now owns the handle.
            handle.element = 0L
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                UnlockCloseJob(handle).run()
            }
        }
    }

    /**
     * Throws CancellationException when the job was cancelled, and IllegalStateException when the
     * Activity is no longer started, destroyed, finishing, or the generation moved past epoch.
     */
    internal suspend fun checkForeground(activity: Activity, epoch: Long) {
        coroutineContext.ensureActive()
        val current = foreground.value && generation == epoch
        val alive = !activity.isDestroyed && !activity.isFinishing
        check(current && alive)
    }

    /**
     * Returns the cipher after device authentication. promptVisible is set only for the time this
     * call is suspended, so stopped can tell a prompt apart from a real leave.
     */
    internal suspend fun prompt(activity: Activity, cipher: Cipher): Cipher {
        promptVisible = true
        return try { authenticateDevice(activity, cipher) } finally { promptVisible = false }
    }

    /**
     * Runs at most one operation, and none while a controller is open or the store is unavailable.
     * RunCustodyJob reloads the view however the operation ends and clears busy.
     */
    private fun runCustody(activity: Activity, operation: suspend () -> Unit) {
        if (mutableLocal.value.busy || mutableLocal.value.unavailable || mutableController.value != null) return
        mutableLocal.value = mutableLocal.value.copy(busy = true)
        custodyActivity = activity
        custodyJob = scope.launch { RunCustodyJob(operation, this@AndroidSessionModel).run() }
    }
}

/**
 * Create the same-actor profile and enter the active-session phase: it checks the config, creates
 * the Keystore key, generates keys, gets a credential-protected cipher from a prompt, seals the
 * profile and persists it. Each blocking step runs on IO under NonCancellable so it always
 * completes, and cancellation is only checked between steps. The createdKey, persistenceStarted
 * and persisted flags and the handle record what has been acquired, so the finally block releases
 * exactly that: a key whose profile was never stored is deleted again.
 */
suspend fun AndroidSessionModel.create(config: ProfileConfig, activity: Activity, personName: String?) {
    config.validate()
    require(config.deviceClass == "android")
    val scheme = config.signatureScheme
    // Creation fails when a stored profile already exists.
    check(store.read() == null)
    val custody = KeystoreCustody.forDevice(config.deviceId)
    var createdKey = false
    var persistenceStarted = false
    var persisted = false
    var handle = 0L
    try {
        withContext(NonCancellable + Dispatchers.IO) {
            createdKey = custody.createKeyStep()
        }
        currentCoroutineContext().ensureActive()
        if (scheme == SignatureProfiles.RSA_PSS_3072) mutableLocal.value = mutableLocal.value.copy(message = "Generando claves RSA-PSS 3072…")
        withContext(NonCancellable + Dispatchers.IO) {
            handle = generateIdentityStep(config, scheme)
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
            sealed = sealProfileStep(custody, protected, handle, config, personName)
        }
        checkForeground(activity, generation)
        withContext(NonCancellable + Dispatchers.IO) {
            persistenceStarted = true
            persistProfileStep(sealed)
            persisted = true
        }
        checkForeground(activity, generation)
        mutableController.value = SessionController(
            config,
            handle,
            sealed.state,
            store::updateState,
            deliveryStore = deliveryStore,
        )
        mutableConfig.value = config
        // The session controller now owns the key handle.
        handle = 0L
    } finally {
        // Runs on success, failure or cancellation. Before the handoff, handle still holds the
        // generated key and is released with whatever the flags mark.
        withContext(NonCancellable + Dispatchers.IO) {
            custody.cleanupStep(handle, createdKey, persisted, persistenceStarted)
        }
    }
}
