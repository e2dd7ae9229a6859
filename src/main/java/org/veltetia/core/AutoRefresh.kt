/*
 * Runs a suspend read on a repeating coroutine timer and publishes its progress as a RefreshState
 * flow. The synchronized start, pause, resume and stop calls set shared flags, then replace the
 * single job. Each loop pass waits, then calls tick, whose result is the next wait, or null to end
 * the loop. A mutex makes overlapping ticks skip instead of queue. Failures build an exponential
 * or Retry-After backoff, and resume carries it on.
 */
package org.veltetia.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.random.Random

class AutoRefresh(
    private val scope: CoroutineScope,
    private val intervalMillis: Long,
    private val ready: () -> Boolean = { true },
    private val jitterMillis: (Long) -> Long = { Random.nextLong(0L, it / 5 + 1) },
    private val read: suspend () -> Unit,
) {
    private val mutableState = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val state: StateFlow<RefreshState> = mutableState
    private val reading = Mutex()

    init { require(intervalMillis > 0) }

    private var job: Job? = null
    private var started = false
    private var paused = false
    private var failures = 0
    private var backoffMillis = 0L

    @Synchronized fun start(immediately: Boolean = false) {
        // A start while already running does nothing; otherwise counters and state reset.
        if (started && !paused && job?.isActive == true) return
        started = true; paused = false; failures = 0; backoffMillis = 0L; mutableState.value = RefreshState.Idle
        launch(if (immediately) 0L else intervalMillis)
    }

    @Synchronized fun pause() {
        if (!started || paused) return
        paused = true
        job?.cancel(); job = null
        if (mutableState.value != RefreshState.SessionExpired) mutableState.value = RefreshState.Paused
    }

    @Synchronized fun resume() {
        // Once the session has expired, only start can revive refreshing.
        if (!started || !paused || mutableState.value == RefreshState.SessionExpired) return
        paused = false
        mutableState.value = if (failures > 0) RefreshState.Backoff(failures, backoffMillis, false) else RefreshState.Idle
        launch(if (failures > 0) backoffMillis else 0L)
    }

    @Synchronized fun stop() {
        started = false; paused = false; failures = 0; backoffMillis = 0L; job?.cancel(); job = null
        mutableState.value = RefreshState.Idle
    }

    private fun launch(firstDelay: Long) {
        job?.cancel()
        job = scope.launch {
            var delayMillis = firstDelay
            while (true) {
                delay(delayMillis)
                delayMillis = tick() ?: break
            }
        }
    }

    internal suspend fun tick(): Long? {
        // When the read is not ready or another read holds the lock, this round is skipped and the
        // next comes after the normal interval.
        if (!ready() || !reading.tryLock()) return intervalMillis
        return try {
            mutableState.value = RefreshState.Refreshing
            read()
            succeeded()
            intervalMillis
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failed(exception)
        } finally {
            reading.unlock()
        }
    }

    @Synchronized private fun succeeded() {
        failures = 0
        backoffMillis = 0L
        if (started && !paused) mutableState.value = RefreshState.Idle
    }

    /** An expired session (or HTTP 401) stops refreshing; HTTP 429 waits for Retry-After plus jitter. */
    @Synchronized private fun failed(failure: Exception): Long? {
        if (failure is SessionExpiredException || (failure is HttpFailure && failure.status == 401)) {
            // Returning null stops the loop; state is only set when still started.
            if (!started) return null
            started = false
            failures = 0
            mutableState.value = RefreshState.SessionExpired
            return null
        }
        failures++
        val retryAfterMillis = (failure as? HttpFailure)
            ?.takeIf { it.status == 429 }
            ?.retryAfterSeconds
            ?.let { it * 1000 }
        backoffMillis = if (retryAfterMillis != null) {
            // E.g. Retry-After 30 gives 30_000 plus 0..6000 with the default jitter.
            retryAfterMillis + jitterMillis(retryAfterMillis).coerceAtLeast(0L)
        } else {
            exponential(failures)
        }
        if (started && !paused) {
            mutableState.value = RefreshState.Backoff(failures, backoffMillis, retryAfterMillis != null)
        }
        return backoffMillis
    }

    /** Doubles the interval per failure, capped at one minute or the interval, whichever is longer. */
    private fun exponential(count: Int): Long {
        val max = maxOf(intervalMillis, RefreshIntervals.MAX_BACKOFF_MILLIS)
        // With a 1000 interval, failure 1 waits 2000 and failure 3 waits 8000, while failure 7
        // (128_000) is capped to 60_000; the shift cap limits growth for large counts.
        return minOf(intervalMillis shl count.coerceAtMost(MAX_SHIFT), max)
    }

    private companion object {
        const val MAX_SHIFT = 16
    }
}
