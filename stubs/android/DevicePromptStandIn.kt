/*
 * Stand-in for the device-credential prompt (BiometricPrompt), a Robolectric shadow named in
 * robolectric.properties. Robolectric's own ShadowBiometricPrompt answers with no CryptoObject, so
 * the cipher that custody binds to the prompt would never come back; this one keeps the prompt's
 * CryptoObject and callback until the person at the phone confirms (confirm) or cancels (cancel).
 */
package org.veltetia.stubs.android

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
class DevicePromptStandIn {
    private class Shown(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = show(Shown(crypto, executor, callback), cancel)

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        show(Shown(null, executor, callback), cancel)

    private fun show(prompt: Shown, cancel: CancellationSignal) {
        shown = prompt
        cancel.setOnCancelListener { if (shown === prompt) shown = null }
    }

    companion object {
        @Volatile
        private var shown: Shown? = null

        val showing: Boolean get() = shown != null

        /** The person confirms with the device credential: the same CryptoObject comes back. */
        fun confirm() {
            val prompt = checkNotNull(shown) { "No prompt is shown" }
            shown = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, prompt.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL),
            )
            prompt.executor.execute { prompt.callback.onAuthenticationSucceeded(result) }
        }

        /** The person dismisses the prompt. */
        fun cancel() {
            val prompt = checkNotNull(shown) { "No prompt is shown" }
            shown = null
            prompt.executor.execute {
                prompt.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado")
            }
        }

        @Resetter
        @JvmStatic
        fun reset() { shown = null }
    }
}
