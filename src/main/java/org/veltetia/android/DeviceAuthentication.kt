/*
 * Suspends the caller until the system prompt, allowing strong biometrics or the device
 * credential, reports on a cipher bound to it as a crypto object. Callbacks run on the activity's
 * main executor and resume the continuation at most once. Cancelling the coroutine cancels the
 * prompt through the shared CancellationSignal.
 */

package org.veltetia.android

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Unlocks [cipher] through the system prompt (strong biometrics or device
 * credential). Throws [AuthenticationCancelled] on any prompt error or when the
 * prompt hands back a different cipher.
 */
suspend fun authenticateDevice(
    activity: Activity,
    cipher: Cipher,
): Cipher =
    suspendCancellableCoroutine { continuation ->
        val cancellationSignal = CancellationSignal()
        // Forwards coroutine cancellation so the prompt is dismissed instead of staying open for a
        // caller that is gone.
        continuation.invokeOnCancellation { cancellationSignal.cancel() }
        val prompt =
            BiometricPrompt
                .Builder(activity)
                .setTitle("Desbloquear identidad")
                .setSubtitle("Confirme su identidad con la seguridad de este dispositivo")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build()
        prompt.authenticate(
            BiometricPrompt.CryptoObject(cipher),
            cancellationSignal,
            activity.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A late callback after cancellation finds the continuation inactive and
                    // returns here, so it never resumes twice.
                    if (!continuation.isActive) return
                    // Identity check: success counts only when the very same Cipher instance comes
                    // back; a different or missing cipher ends as AuthenticationCancelled.
                    if (result.cryptoObject?.cipher === cipher) {
                        continuation.resume(cipher)
                    } else {
                        continuation.resumeWithException(AuthenticationCancelled())
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errorString: CharSequence) {
                    if (!continuation.isActive) return
                    continuation.resumeWithException(AuthenticationCancelled())
                }
            },
        )
    }
