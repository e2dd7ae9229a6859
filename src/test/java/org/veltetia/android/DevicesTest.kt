/*
 * Checks that the "Equipo" screen shows this phone's own device and then, through its poll alone,
 * picks up a second device of the same person. `otherDevice` builds that second device from the
 * signed-in app's config. It enrols the device and has the app's own controller approve it. It
 * then refreshes until the device is active. It reads `sessions.config` and `sessions.controller`
 * with `!!`, so it must run only after the harness has signed in.
 */
package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, not a stored value, so each use reads the application's current session model
     * again.
     */
    private val sessions get() = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions

    /** The person's other device: a desktop profile of the same person, asking to be linked. */
    private fun otherDevice(label: String = "Portátil"): SessionController {
        // The copy keeps the person and the signature scheme of the signed-in profile. Only the
        // device id (16 random bytes, hex), the desktop class, the label and the "link" purpose
        // change.
        val config = sessions.config.value!!.copy(
            deviceId = Encoding.hex(ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }),
            deviceClass = "desktop", label = label, enrollmentPurpose = "link",
        )
        // The keys are generated for the same person id and the new device id, both hex-encoded at
        // 16 bytes, in the profile's signature scheme.
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), config.signatureScheme)
        val other = SessionController(config, handle, PublicClientState(), {})
        val admin = sessions.controller.value!!
        runBlocking {
            other.enroll()
            // The app's controller loads the new request by the id the enrolment returned. It then
            // approves the candidate (`true`) with that candidate's own key hash and receiving
            // key.
            admin.inspectEnrollment(other.state.value.enrollmentId!!)
            val candidate = admin.recovery.value.candidate!!
            admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
            // At most 20 refreshes, skipped once the state reads "active"; the `check` below fails
            // with the whole state text if it never does.
            repeat(20) { if (other.state.value.enrollmentState != "active") other.refreshEnrollment() }
        }
        check(other.state.value.enrollmentState == "active") { other.state.value.toString() }
        return other
    }

    @Test
    fun equipoShowsThisDeviceAndThePersonsDevicesAndPollsNewOnes() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        app.until { app.shows("Admin") }
        app.click("Equipo")
        app.waitForText("Equipos de la persona")
        app.click("Detalles")
        app.until { app.shows("Huella de firma local: ") && app.shows("Pública receptora local: ") }
        app.until { app.shows("Activo") && app.shows("Android") }
        // The second device is approved while the details are already on screen, so only the poll
        // can bring it into the list.
        otherDevice()
        // No refresh is pressed: 20 s pass on the composition's clock and the poll reads the list.
        app.poll(21)
        app.until { app.shows("Escritorio") }
    }
}
