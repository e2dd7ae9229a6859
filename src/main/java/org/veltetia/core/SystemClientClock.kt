/*
 * Gives wall-clock whole seconds for timestamps and monotonic nanoseconds for measuring intervals.
 */
package org.veltetia.core

/** The clock of the running device. */
public object SystemClientClock : ClientClock {
    override fun seconds(): Long = System.currentTimeMillis() / 1000

    override fun monotonicNanos(): Long = System.nanoTime()
}
