/*
 * A suspending callable that returns its Boolean argument unchanged.
 */
package org.veltetia.android

class UnlockFlagJob {
    suspend operator fun invoke(value: Boolean): Boolean = value
}
