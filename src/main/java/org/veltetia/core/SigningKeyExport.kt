/*
 * Exports a signing key as two PEM buffers through a writer the caller supplies. Expected failures
 * come back as a Spanish status string instead of an exception. The checks run in order: profile,
 * then password, then export and write.
 */
package org.veltetia.core

import java.io.IOException

/**
 * The signing-key export as password-protected PEM. Only RSA-PSS keys are exported.
 */
public object SigningKeyExport {
    /** True for a password the export accepts. */
    public fun passwordValid(password: ByteArray): Boolean =
        password.size in EXPORT_PASSWORD_BYTES && password.none { it == 0.toByte() }

    /**
     * Exports the signing key through [write], reporting in Spanish. The exported
     * buffers are zeroed on every path.
     */
    public fun export(
        cryptography: IdentityCryptography,
        handle: Long,
        password: ByteArray,
        write: (ByteArray, ByteArray) -> Unit,
    ): String {
        if (cryptography.signingProfile(handle) != SignatureProfiles.RSA_PSS_3072) {
            return "Sólo las claves RSA-PSS se exportan."
        }
        // A valid password has 12 to 1024 bytes and no zero byte, but the message mentions only
        // the minimum.
        if (!passwordValid(password)) return "La contraseña no es válida. Use al menos 12 caracteres."
        val bundle = cryptography.exportSigningPem(handle, password)
        try {
            // A failed require throws IllegalArgumentException, which neither catch handles, so
            // the exception propagates after the finally block runs.
            require(bundle.size == 2)
            write(bundle[0], bundle[1])
        } catch (problem: ClientProblem) {
            return problem.message ?: "No se pudo exportar el par de claves."
        } catch (_: IOException) {
            return "No se pudo escribir el par de claves. Elija otra carpeta."
        } finally {
            // This runs on success, on caught failures and on uncaught exceptions alike, so the
            // returned buffers are always wiped.
            bundle.forEach { it.fill(0) }
        }
        return "Par de claves de firma exportado."
    }
}

/** The accepted length bounds of an export password, in bytes. */
internal val EXPORT_PASSWORD_BYTES = 12..1024
