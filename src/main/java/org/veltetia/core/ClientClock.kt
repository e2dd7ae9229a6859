/*
 * Interface giving two time readings, in nanoseconds and in seconds.
 */
package org.veltetia.core

interface ClientClock {
    fun monotonicNanos(): Long
    fun seconds(): Long
}
