/*
 * Stores each delivery record as a private file named after a 32-hex-digit item id, and accepts
 * only one record per id: writing the same bytes again succeeds, different bytes fail. put checks
 * the directory and quota, writes a temporary file, syncs it, renames it onto the destination,
 * syncs the directory and reads the result back. read checks type, links, owner, mode and size
 * before loading exactly the stated byte count. Both methods are synchronized on the instance, so
 * put's own calls to read run under the same lock.
 */
package org.veltetia.android

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import org.veltetia.core.DurableDeliveryStore

/**
 * Persists delivery records in the application's no-backup storage.
 *
 * The directory is private (mode 0700), files are private (mode 0600), and each replacement is
 * flushed to storage and published with an atomic filesystem rename.
 */
internal class AndroidDeliveryStore(
    context: Context,
    private val quotaBytes: Long = 512L * 1024 * 1024,
) : DurableDeliveryStore {
    /**
     * Created by the first put rather than at construction.
     */
    private val directory = File(context.noBackupFilesDir, "deliveries")

    @Synchronized
    override fun put(itemId: String, record: ByteArray) {
        // Empty records are refused as well as oversized ones, matching the size range read
        // enforces.
        require(record.size in 1..MAXIMUM_RECORD_BYTES) { "Registro de entrega demasiado grande." }
        val destination = path(itemId)
        // exists uses lstat, so a symbolic link here counts as present and then fails
        // verifyDirectory instead of being followed.
        if (!exists(directory)) {
            check(directory.mkdir())
            Os.chmod(directory.path, PRIVATE_DIRECTORY_MODE)
        }
        verifyDirectory()
        // Syncing the parent makes the new directory entry itself durable.
        syncDirectory(checkNotNull(directory.parentFile))
        val existing = read(itemId)
        // A retried put with identical bytes passes; a different record for the same id throws.
        check(existing == null || existing.contentEquals(record)) {
            "La entrega local ya contiene otro registro."
        }
        // Sums every entry's length, including leftover temporary files. Example: quota 1000,
        // total 900, no existing record and a 150-byte record gives 900 - 0 + 150 = 1050, which is
        // refused.
        val currentTotal = checkNotNull(directory.listFiles()).sumOf { it.length() }
        require(currentTotal - (existing?.size ?: 0) + record.size <= quotaBytes) {
            "Sin espacio en la cuota local de entregas."
        }
        // A random name opened with O_CREAT, O_EXCL and O_NOFOLLOW fails rather than reuse or
        // follow an existing entry.
        val temporary = File(directory, ".delivery-${UUID.randomUUID()}.tmp")
        try {
            val descriptor = Os.open(
                temporary.path,
                OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or
                    OsConstants.O_NOFOLLOW,
                PRIVATE_FILE_MODE,
            )
            FileOutputStream(descriptor).use { output ->
                output.write(record)
                output.fd.sync()
            }
            // Read again just before the rename, so a record that appeared during the write is not
            // replaced by different bytes.
            val readyExisting = read(itemId)
            check(readyExisting == null || readyExisting.contentEquals(record)) {
                "La entrega cambió durante la escritura."
            }
            Os.rename(temporary.path, destination.path)
            // Makes the rename durable; the read-back then confirms the published bytes.
            syncDirectory()
            check(checkNotNull(read(itemId)).contentEquals(record)) { "No se confirmó la entrega local." }
        } finally {
            // After a successful rename the temporary name is gone, so this only removes it when a
            // step failed.
            temporary.delete()
        }
    }

    @Synchronized
    override fun read(itemId: String): ByteArray? {
        val file = path(itemId)
        if (!exists(file)) return null
        verifyDirectory()
        // lstat, not stat, so a symbolic link fails S_ISREG; one link rules out extra hard links,
        // and the owner must be this process's uid.
        val status = Os.lstat(file.path)
        require(
            OsConstants.S_ISREG(status.st_mode) &&
                status.st_nlink == 1L &&
                status.st_uid == android.os.Process.myUid(),
        )
        require(status.st_mode and PERMISSION_MASK == PRIVATE_FILE_MODE)
        require(status.st_size in 1..MAXIMUM_RECORD_BYTES)
        val descriptor = Os.open(file.path, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW, 0)
        // The lstat size fixes the buffer; the loop must fill it and the final read must reach end
        // of file, so a file whose size changed fails a check.
        return FileInputStream(descriptor).use { input ->
            val bytes = ByteArray(status.st_size.toInt())
            var offset = 0
            while (offset < bytes.size) {
                val read = input.read(bytes, offset, bytes.size - offset)
                check(read > 0)
                offset += read
            }
            check(input.read() == -1)
            bytes
        }
    }

    private fun path(itemId: String): File {
        // Only 32 lowercase hex digits, not all zeros, are accepted, so an id cannot contain
        // separators or dots.
        require(Regex("[0-9a-f]{32}").matches(itemId) && itemId.any { it != '0' })
        return File(directory, "$itemId.sddl")
    }

    /**
     * O_NOFOLLOW plus the S_ISDIR check on the open descriptor ensures the fsync reaches a real
     * directory.
     */
    private fun syncDirectory(path: File = directory) {
        val descriptor = Os.open(
            path.path,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
            0,
        )
        try {
            check(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    // Checks the entry itself without following symbolic links; only a missing entry counts as absent.
    private fun exists(file: File): Boolean =
        try {
            Os.lstat(file.path)
            true
        } catch (error: ErrnoException) {
            if (error.errno != OsConstants.ENOENT) throw error
            false
        }

    /**
     * Run by every put and read: a real directory, owned by this uid, with permission bits exactly
     * PRIVATE_DIRECTORY_MODE.
     */
    private fun verifyDirectory() {
        val status = Os.lstat(directory.path)
        require(OsConstants.S_ISDIR(status.st_mode) && status.st_uid == android.os.Process.myUid())
        require(status.st_mode and PERMISSION_MASK == PRIVATE_DIRECTORY_MODE) {
            "Permisos de entregas inseguros."
        }
    }
}

/**
 * Applied both when writing and when reading a record.
 */
private const val MAXIMUM_RECORD_BYTES = 128 * 1024
private const val PRIVATE_DIRECTORY_MODE = 448
private const val PRIVATE_FILE_MODE = 384
private const val PERMISSION_MASK = 511
