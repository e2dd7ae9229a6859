/*
 * Stand-in for the phone's file system calls (android.system.Os, served by libcore.io.Linux), a
 * Robolectric shadow named in robolectric.properties in place of Robolectric's own ShadowLinux,
 * which reports owner 0, no permission bits and no links, and leaves chmod, rename and fsync
 * undone. Here lstat, stat, fstat, open (with O_CREAT, O_EXCL, O_NOFOLLOW, O_TRUNC and its mode),
 * chmod, fchmod, rename, fsync and close act on the host file system; the other calls stay
 * ShadowLinux's, which it extends. HostPlatform.install makes the app's uid the owner of the files
 * this process creates, as on a phone.
 */
package org.veltetia.stubs.android

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class PhoneFilesStandIn : ShadowLinux() {
    @Implementation
    override fun lstat(path: String): StructStat = status("lstat", Paths.get(path), LinkOption.NOFOLLOW_LINKS)

    @Implementation
    override fun stat(path: String): StructStat = status("stat", Paths.get(path))

    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat = status("fstat", pathOf(fd))

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor = posix("open") {
        val file = Paths.get(path)
        if (flags and OsConstants.O_NOFOLLOW != 0 && Files.isSymbolicLink(file)) throw ErrnoException("open", OsConstants.ELOOP)
        if (flags and OsConstants.O_CREAT != 0 && (flags and OsConstants.O_EXCL != 0 || !Files.exists(file, LinkOption.NOFOLLOW_LINKS))) {
            Files.createFile(file)
            Files.setAttribute(file, "unix:mode", mode and MODE_BITS)
        }
        val readOnly = flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY
        when {
            Files.isDirectory(file) && readOnly -> FileDescriptor().also { synchronized(directories) { directories[it] = file } }
            Files.isDirectory(file) -> throw ErrnoException("open", OsConstants.EISDIR)
            !Files.exists(file) -> throw ErrnoException("open", OsConstants.ENOENT)
            else -> RandomAccessFile(file.toFile(), if (readOnly) "r" else "rw").apply {
                if (!readOnly && flags and OsConstants.O_TRUNC != 0) setLength(0)
            }.fd
        }
    }

    @Implementation
    protected fun chmod(path: String, mode: Int) = posix("chmod") { Files.setAttribute(Paths.get(path), "unix:mode", mode and MODE_BITS) }

    @Implementation
    protected fun fchmod(fd: FileDescriptor, mode: Int) = posix("fchmod") { Files.setAttribute(pathOf(fd), "unix:mode", mode and MODE_BITS) }

    @Implementation
    protected fun rename(oldPath: String, newPath: String) = posix("rename") {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
    }

    @Implementation
    protected fun fsync(fd: FileDescriptor) = posix("fsync") {
        val directory = synchronized(directories) { directories[fd] }
        if (directory == null) fd.sync() else FileChannel.open(directory, StandardOpenOption.READ).use { it.force(true) }
    }

    @Implementation
    protected fun close(fd: FileDescriptor) = posix("close") {
        if (synchronized(directories) { directories.remove(fd) } == null) FileInputStream(fd).close()
    }

    private fun status(call: String, path: Path, vararg options: LinkOption): StructStat = posix(call) {
        val a = Files.readAttributes(path, "unix:*", *options)
        val uid = a["uid"] as Int
        fun seconds(name: String) = (a[name] as FileTime).toMillis() / 1000
        StructStat(
            a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, (a["nlink"] as Int).toLong(),
            if (uid == owner) android.os.Process.myUid() else uid, a["gid"] as Int, a["rdev"] as Long, a["size"] as Long,
            seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"), BLOCK_SIZE, (a["size"] as Long + 511) / 512,
        )
    }

    /** The file an open descriptor stands for: a directory opened here, or what the host's /proc names. */
    private fun pathOf(fd: FileDescriptor): Path = synchronized(directories) { directories[fd] }
        ?: Files.readSymbolicLink(Paths.get("/proc/self/fd/${descriptorNumber.getInt(fd)}"))

    /** Runs a file call, turning the host's failures into the errno that Android's Os throws. */
    private inline fun <T> posix(call: String, block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        val errno = when (e) {
            is NoSuchFileException -> OsConstants.ENOENT
            is FileAlreadyExistsException -> OsConstants.EEXIST
            is AccessDeniedException -> OsConstants.EACCES
            else -> OsConstants.EIO
        }
        throw ErrnoException(call, errno, e)
    }

    companion object {
        private const val MODE_BITS = 4095
        private const val BLOCK_SIZE = 4096L

        /** Directories opened for fsync: the JDK opens no descriptor for a directory. */
        private val directories = WeakHashMap<FileDescriptor, Path>()

        private val descriptorNumber = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

        /** The host uid whose files the app owns: this process's, once installed. */
        @Volatile
        private var owner: Int? = null

        fun install() {
            owner = Files.getAttribute(Paths.get("/proc/self"), "unix:uid") as Int
        }
    }
}
