/*
 * Drives AutoRefresh over ClientHttp with a scripted transport under the coroutine test scheduler.
 * Delays run on virtual time, so the virtual time of each request is recorded and compared
 * exactly.
 */
package org.veltetia.core

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** J34: a screen's read repeats at its interval, backs off on failure, follows Retry-After and stops on 401. */
@OptIn(ExperimentalCoroutinesApi::class)
class AutoRefreshTest {
    @Test
    fun readsRepeatBackOffFollowRetryAfterAndStopWhenTheSessionIsRefused() = runTest {
        // One reply per expected request, in order; removeFirst on an empty deque throws, so any
        // request past the sixth fails the test.
        val replies = ArrayDeque(listOf(
            HttpReply(200, "{}".encodeToByteArray()),
            HttpReply(503, ByteArray(0)),
            HttpReply(503, ByteArray(0)),
            HttpReply(429, ByteArray(0), mapOf("Retry-After" to "30")),
            HttpReply(200, "{}".encodeToByteArray()),
            HttpReply(401, "{\"code\":\"session_invalid\"}".encodeToByteArray()),
        ))
        val times = mutableListOf<Long>()
        val transport = object : HttpTransport {
            override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpReply {
                // The virtual clock starts at 0, so the first entry shows the loop waits one
                // interval before its first read.
                times += testScheduler.currentTime
                return replies.removeFirst()
            }
            override fun cancel() {}
        }
        val config = ProfileConfig("https://api.example", "https://ca.example", "", "s", "p", "d", "android", "Teléfono")
        val http = ClientHttp(config, transport) {}
        // Zero jitter keeps every delay exact; backgroundScope is cancelled when runTest ends, so
        // the loop needs no explicit stop.
        val refresh = AutoRefresh(backgroundScope, 5_000, jitterMillis = { 0L }) { http.json("GET", "/access-requests") }
        refresh.start()
        // 120 s runs well past the 401 at 75 s, so a request after the session is refused would
        // show up as an extra entry.
        advanceTimeBy(120_000)
        // 5 s interval; failures wait 10 s then 20 s; a 429 waits its 30 s; the 401 ends the loop.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 70_000L, 75_000L), times)
        assertEquals(RefreshState.SessionExpired, refresh.state.value)
    }
}
