/*
 * Keeps one LocalProfile as size-capped JSON in an owner-only "custody" folder that is left out of
 * backups, written through AtomicFile. Every public method is synchronized and rereads the file,
 * so create, updateState and deleteUnenrolled each act on the latest stored profile. Writes
 * validate, fsync the file, read it back and then sync the directory through the injectable
 * callback.
 */
package org.veltetia.android

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import org.veltetia.core.ProfileJson
import org.veltetia.core.PublicClientState

class AndroidProfileStore(
    context: Context,
    private val syncDirectory: (File) -> Unit = ::syncProfileDirectory
) {
    private val directory = File(context.noBackupFilesDir, "custody")
    private val file = AtomicFile(File(directory, "profile.json"))

    init {
        // mkdir is not recursive, so construction fails unless noBackupFilesDir already exists.
        check(directory.isDirectory || directory.mkdir())
        Os.chmod(directory.absolutePath, OsConstants.S_IRWXU)
    }

    @Synchronized
    fun read(): LocalProfile? {
        // AtomicFile can still restore the profile from a leftover ".bak" copy.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val bytes = file.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // The cap is checked before appending, so the buffer never exceeds 1 MiB; at
                // 1,048,000 stored bytes a further 8,192-byte chunk is rejected.
                require(output.size() + count <= MAXIMUM_BYTES) { "Almacén local demasiado grande." }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        return ProfileJson.json.decodeFromString<LocalProfile>(bytes.decodeToString()).apply { validate() }
    }

    @Synchronized
    fun create(profile: LocalProfile) {
        check(read() == null) { "Ya existe una identidad local." }
        write(profile)
    }

    @Synchronized
    fun updateState(state: PublicClientState) {
        // Fails when no profile exists; only the state field changes.
        write(checkNotNull(read()).copy(state = state))
    }

    @Synchronized
    fun deleteUnenrolled() {
        val profile = checkNotNull(read()) { "No hay identidad local." }
        check(UnenrolledIdentity.discardable(profile.state)) { "La identidad ya tiene certificados; no se descarta." }
        file.delete()
        syncDirectory(directory)
        // Rereading confirms that neither the main file nor a leftover backup copy survives.
        check(read() == null) { "No se confirmó el borrado del almacén." }
    }

    private fun write(profile: LocalProfile) {
        profile.validate()
        val bytes = ProfileJson.json.encodeToString(profile).toByteArray()
        require(bytes.size <= MAXIMUM_BYTES)
        val stream = file.startWrite()
        var committed = false
        try {
            // Owner-only read/write is set on the new file before any profile bytes reach it.
            Os.fchmod(stream.fd, OsConstants.S_IRUSR or OsConstants.S_IWUSR)
            stream.write(bytes)
            stream.fd.sync()
            // Set before finishWrite so that a later failure does not call failWrite on a stream
            // that is already finished.
            committed = true
            file.finishWrite(stream)
            check(file.readFully().contentEquals(bytes)) {
                "No se confirmó la escritura del almacén."
            }
            syncDirectory(directory)
        } catch (error: Exception) {
            if (!committed) file.failWrite(stream)
            throw error
        }
    }

    companion object { private const val MAXIMUM_BYTES = 1_048_576 }
}

/** Flushes the directory entries of the custody folder, so a created or deleted profile survives power loss. */
internal fun syncProfileDirectory(directory: File) {
    FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
}
