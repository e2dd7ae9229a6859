/*
 * Turns received invitation text into a confirmed server trust root. Text from a link or the code
 * field goes through receive, which decodes it with InvitationCodec. It then goes through pin,
 * which fetches the root on the io context through a fresh transport and publishes Checking, then
 * Confirmed or Failed, on the state flow. startsLink filters replayed links before receive, and
 * snapshot and restore carry the handled link and the code across recreation.
 */
package org.veltetia.android

import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.veltetia.core.ClientProblem
import org.veltetia.core.HttpTransport
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec
import org.veltetia.core.InvitationSetup
import org.veltetia.core.ProfileConfig
import org.veltetia.core.UrlConnectionTransport

/**
 * Holds the pending invitation: decodes the received code, pins the server's
 * trust root, and exposes the outcome as [state].
 *
 * "Receive a link" and the fallback code field share this one pipeline.
 */
class InvitationIntake(
    private val transport: () -> HttpTransport = { UrlConnectionTransport() },
    private val io: CoroutineContext = Dispatchers.IO,
) {
    private val mutableState = MutableStateFlow<IntakeState>(IntakeState.Empty)
    val state: StateFlow<IntakeState> = mutableState

    /** The trimmed code of the invitation currently being worked on, if it decoded. */
    private var current: String? = null

    /** The last link text handed to [startsLink], used to ignore replayed deliveries. */
    private var handledLink: String? = null

    /** [receive], skipped when a replayed delivery repeats the link already handled. */
    suspend fun receiveLink(text: String, replayed: Boolean) {
        if (startsLink(text, replayed)) receive(text)
    }

    /** Whether [receiveLink] should process [text]; records it as the handled link. */
    fun startsLink(text: String, replayed: Boolean): Boolean {
        // A fresh delivery always passes, but a replayed one passes only when its text differs
        // from the last handled link, so the same link replayed twice in a row yields false. The
        // link is recorded either way.
        val starts = !replayed || text != handledLink
        handledLink = text
        return starts
    }

    /** Decodes [text] and, if it is a valid invitation, pins its server root. */
    suspend fun receive(text: String) {
        // Cleared before decoding so that a rejected code leaves no earlier code behind for
        // snapshot.
        current = null
        val invitation = try {
            InvitationCodec.decode(text)
        } catch (e: ClientProblem) {
            // The core's own message is shown as is; the constant is only a fallback.
            mutableState.value = IntakeState.Rejected(e.message ?: DAMAGED)
            return
        } catch (e: Exception) {
            mutableState.value = IntakeState.Rejected(DAMAGED)
            return
        }
        current = text.trim()
        pin(invitation)
    }

    /** The handled link and current code, for saving across recreation. */
    fun snapshot(): IntakeSnapshot = IntakeSnapshot(handledLink, current)

    /**
     * Restores the handled link from [saved] when nothing has been received yet,
     * returning the saved code for the caller to re-submit; otherwise null.
     */
    fun restore(saved: IntakeSnapshot): String? {
        // Only a fresh intake takes the saved state; once anything has been received or a link
        // handled, the live state wins and null is returned.
        if (handledLink == null && mutableState.value == IntakeState.Empty) {
            handledLink = saved.link
            return saved.current
        }
        return null
    }

    /**
     * Re-pins the invitation of the last attempt. A no-op unless that attempt
     * ended in [IntakeState.Failed].
     */
    suspend fun retry() {
        val failed = mutableState.value as? IntakeState.Failed ?: return
        pin(failed.invitation)
    }

    /** Let go of the code — see [current]. */
    fun clear() {
        // Setting Empty also makes any pin still in flight drop its result, since its finally
        // block finds the state no longer holding its Checking.
        current = null
        mutableState.value = IntakeState.Empty
    }

    /** The invited person's name once confirmed, else null. */
    fun personName(): String? = (mutableState.value as? IntakeState.Confirmed)?.invitation?.name

    /**
     * The invitation as profile material once the root has been pinned;
     * throws [ClientProblem] before that.
     */
    fun profileConfig(label: String, deviceId: String): ProfileConfig {
        // Anything other than Confirmed, including Checking and Failed, is refused.
        val confirmed = mutableState.value as? IntakeState.Confirmed
            ?: throw ClientProblem("Reciba de nuevo la invitación.")
        return InvitationSetup.profileConfig(confirmed.invitation, confirmed.rootDer, deviceId, "android", label)
    }

    private suspend fun pin(invitation: Invitation) {
        // Each attempt gets its own Checking instance, and the identity check in finally relies on
        // this to tell this attempt from a later one.
        val checking = IntakeState.Checking(invitation)
        mutableState.value = checking
        // Starts as Failed with UNREACHABLE so that any exception other than ClientProblem, which
        // is swallowed below, still yields that outcome.
        var outcome: IntakeState = IntakeState.Failed(invitation, UNREACHABLE)
        try {
            val rootDer = withContext(io) { InvitationSetup.pinRoot(invitation, transport()) }
            outcome = IntakeState.Confirmed(invitation, rootDer)
        } catch (e: CancellationException) {
            // Cancellation is rethrown to end the coroutine, but the finally block still runs, so
            // a cancelled check that is still current is published as Failed with UNREACHABLE.
            throw e
        } catch (e: ClientProblem) {
            outcome = IntakeState.Failed(invitation, e.message ?: UNREACHABLE)
        } catch (e: Exception) {
            // Any other failure keeps the "unreachable" outcome.
        } finally {
            // Only publish if no newer attempt or clear() replaced this check.
            if (mutableState.value === checking) mutableState.value = outcome
        }
    }

    companion object {
        const val DAMAGED: String = "Invitación dañada."

        const val UNREACHABLE: String = "No se pudo conectar con el servidor."

        /** The host part of [url], or [url] itself when it has none or does not parse. */
        fun host(url: String): String =
            try {
                // URI gives a null host for text without an authority and throws on text it cannot
                // parse, such as text containing a space; both cases fall back to the input.
                URI(url).host ?: url
            } catch (e: Exception) {
                url
            }
    }
}
