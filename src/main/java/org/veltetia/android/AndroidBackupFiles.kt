/*
 * Holds the chosen document locations for importing and exporting a backup and its separate
 * secret, and does bounded reads and writes through the content resolver. The setters put Uris
 * into the locations flow, and read and export each take a snapshot of it plus the current
 * generation. Every stream goes through useStream, which allows one active stream at a time.
 * cancelIo bumps the generation and closes that stream, so an operation started earlier fails its
 * next generation check, and buffers with backup or secret bytes are zero-filled after use or on
 * failure.
 */
package org.veltetia.android

import android.content.Context
import android.net.Uri
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val BACKUP_BYTES = 162

private const val ENCODED_SECRET_MAXIMUM_BYTES = 66

private const val SECRET_BYTES = 32

internal class AndroidBackupFiles(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    private val mutableLocations = MutableStateFlow(BackupLocations())
    val locations: StateFlow<BackupLocations> = mutableLocations

    // Bumped on cancellation so that operations started earlier stop.
    private val generation = AtomicLong()

    // The stream of the operation in progress, closed on cancellation.
    private val active = AtomicReference<Closeable?>()

    /**
     * A null Uri leaves the locations unchanged, and each setter replaces only its own field in a
     * copy.
     */
    fun backupInput(uri: Uri?) = uri?.let {
        mutableLocations.value = locations.value.copy(backupInput = it)
    } ?: Unit

    fun secretInput(uri: Uri?) = uri?.let {
        mutableLocations.value = locations.value.copy(secretInput = it)
    } ?: Unit

    fun backupOutput(uri: Uri?) = uri?.let {
        mutableLocations.value = locations.value.copy(backupOutput = it)
    } ?: Unit

    fun secretOutput(uri: Uri?) = uri?.let {
        mutableLocations.value = locations.value.copy(secretOutput = it)
    } ?: Unit

    fun secondBackupInput(uri: Uri?) = uri?.let {
        mutableLocations.value = locations.value.copy(secondBackupInput = it)
    } ?: Unit

    fun secondSecretInput(uri: Uri?) = uri?.let {
        mutableLocations.value = locations.value.copy(secondSecretInput = it)
    } ?: Unit

    /**
     * Errors from closing are swallowed, so cancellation finishes even when the stream is already
     * broken.
     */
    fun cancelIo() {
        generation.incrementAndGet()
        try {
            active.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * With second set, reads the second pair of inputs. A missing Uri fails checkNotNull, and a
     * backup whose length is not BACKUP_BYTES or a secret that will not decode throws after the
     * backup bytes are zeroed.
     */
    fun read(second: Boolean = false): BackupInputs {
        val snapshot = locations.value
        val epoch = generation.get()
        val backupUri = if (second) snapshot.secondBackupInput else snapshot.backupInput
        val secretUri = if (second) snapshot.secondSecretInput else snapshot.secretInput
        val backup = readBounded(checkNotNull(backupUri), BACKUP_BYTES, epoch)
        return try {
            require(backup.size == BACKUP_BYTES) { "El respaldo SDBK debe tener 162 bytes." }
            val encodedSecret = readBounded(checkNotNull(secretUri), ENCODED_SECRET_MAXIMUM_BYTES, epoch)
            val secret = try {
                BackupSecret.decode(encodedSecret)
            } finally {
                encodedSecret.fill(0)
            }
            BackupInputs(backup, secret)
        } catch (error: Throwable) {
            backup.fill(0)
            throw error
        }
    }

    fun export(backup: ByteArray, secret: ByteArray) {
        require(backup.size == BACKUP_BYTES && secret.size == SECRET_BYTES)
        val epoch = generation.get()
        val snapshot = locations.value
        val backupUri = checkNotNull(snapshot.backupOutput)
        val secretUri = checkNotNull(snapshot.secretOutput)
        require(backupUri != secretUri) {
            "El respaldo y su secreto requieren destinos distintos."
        }
        // The destinations are cleared before writing, so they must be chosen again for the next
        // export even if a write fails.
        mutableLocations.value = snapshot.copy(backupOutput = null, secretOutput = null)
        val encodedSecret = BackupSecret.encode(secret)
        try {
            write(backupUri, backup, epoch)
            write(secretUri, encodedSecret, epoch)
        } finally {
            encodedSecret.fill(0)
        }
    }

    // Reads at most maximum + 1 bytes so that oversized files are rejected.
    private fun readBounded(uri: Uri, maximum: Int, epoch: Long): ByteArray {
        // For example, with maximum 66 the buffer holds 67 bytes: a 70-byte file fills it, read
        // becomes 67 and the require below rejects it, as it rejects an empty file with read 0.
        val buffer = ByteArray(maximum + 1)
        try {
            val stream = checkNotNull(resolver.openInputStream(uri))
            val read = useStream(stream, epoch) { input ->
                var offset = 0
                while (offset < buffer.size) {
                    check(epoch == generation.get())
                    val count = input.read(buffer, offset, buffer.size - offset)
                    if (count < 0) break
                    // A read that returns zero bytes while space is left is treated as an error
                    // instead of looping.
                    check(count > 0)
                    offset += count
                }
                offset
            }
            require(read in 1..maximum) { "Archivo de respaldo o secreto inválido." }
            return buffer.copyOf(read)
        } finally {
            buffer.fill(0)
        }
    }

    private fun write(uri: Uri, bytes: ByteArray, epoch: Long) {
        // Mode "wt" truncates the target, so no bytes from a longer earlier file are left behind.
        val stream = checkNotNull(resolver.openOutputStream(uri, "wt"))
        useStream(stream, epoch) {
            it.write(bytes)
            it.flush()
        }
    }

    // Registers the stream as the active one for the duration of the action and closes it afterwards.
    private fun <T : Closeable, R> useStream(
        stream: T,
        epoch: Long,
        action: (T) -> R,
    ): R = stream.use {
        // Fails when another stream is already registered, so overlapping backup operations are
        // rejected rather than interleaved.
        check(active.compareAndSet(null, it)) {
            "Ya hay una operación de respaldo en curso."
        }
        try {
            check(epoch == generation.get()) {
                "Operación cancelada al bloquear la aplicación."
            }
            action(it)
        } finally {
            // Clears the slot only if it still holds this stream, because cancelIo may already
            // have taken it.
            active.compareAndSet(it, null)
        }
    }
}
