/*
 * Wraps a client state so that each save checks that trust does not move backward, hands the state
 * to the persist callback, and only then exposes it through value.
 */
package org.veltetia.core

/**
 * Holder for `PublicClientState` that persists every accepted new state.
 */
class PersistentClientState(
    initial: PublicClientState,
    private val persist: (PublicClientState) -> Unit,
) {
    /** Latest state accepted by this holder. */
    var value: PublicClientState = initial
        private set

    /**
     * Checks that the trust floor does not move back, persists [next],
     * and only then makes it the current value.
     */
    fun save(next: PublicClientState) {
        val previousTrust = value.trust
        val nextTrust = next.trust
        // With no previous trust, any next state is accepted, even one with null trust; once trust
        // is set, it can never be cleared.
        if (previousTrust != null) {
            require(nextTrust != null && nextTrust.authority == previousTrust.authority)
            // The numbers are compared as unsigned.
            require(nextTrust.number.toULong() >= previousTrust.number.toULong())
            require(nextTrust.observedAt >= previousTrust.observedAt)
        }
        try {
            persist(next)
            value = next
        } catch (error: Exception) {
            // Keep the new trust and recovery data in memory even though
            // persisting failed; the other fields stay as they were.
            value = value.copy(
                trust = nextTrust,
                recovery = next.recovery,
            )
            // Rethrown so the caller still sees the failure; a failed require check throws before
            // persist runs and leaves value untouched.
            throw error
        }
    }
}
