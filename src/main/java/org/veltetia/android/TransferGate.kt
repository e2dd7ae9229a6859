/*
 * Runs one closeable stream operation at a time under a generation ticket. A caller takes ticket()
 * before starting and passes it to useStream. cancel() increments the generation, which makes
 * older tickets fail, and closes the stream currently registered.
 */
package org.veltetia.android

import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Generation-guarded stream I/O. Cancelling bumps the generation, rejecting operations started before it. */
internal class TransferGate {
    private val generation = AtomicLong()
    private val activeStream = AtomicReference<Closeable?>()

    fun ticket(): Long = generation.get()
    fun current(ticket: Long): Boolean = ticket == generation.get()
    fun cancel() {
        generation.incrementAndGet()
        try {
            // getAndSet hands the stream to exactly one closer.
            activeStream.getAndSet(null)?.close()
        } catch (_: Exception) {
            // Local state has already been cleared; a late close cannot make it valid again.
        }
    }
    fun <T : Closeable, R> useStream(stream: T, ticket: Long, action: (T) -> R): R = stream.use {
        // A second overlapping operation fails here, but use still closes its stream.
        check(activeStream.compareAndSet(null, stream)) { "Ya hay una operación de archivo en curso." }
        try {
            // The ticket is checked after the stream is registered, so a cancel that arrives at
            // any earlier point still wins.
            check(current(ticket)) { "La aplicación está bloqueada." }
            action(stream)
        } finally {
            // It clears only its own registration.
            activeStream.compareAndSet(stream, null)
        }
    }
}
