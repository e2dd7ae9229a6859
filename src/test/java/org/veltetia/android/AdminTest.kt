package org.veltetia.android

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.veltetia.core.CaseDraft
import org.veltetia.core.Encoding
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec
import org.veltetia.core.InvitationSetup
import org.veltetia.core.NativeBridge
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController
import org.veltetia.core.UrlConnectionTransport
import org.veltetia.core.createCase
import org.veltetia.core.listPendingEnrollments
import org.veltetia.core.refreshCaseAdministration
import org.veltetia.core.updateCasePolicy
import org.veltetia.core.updateGlobalPolicy
import org.veltetia.stubs.server.Person
import org.veltetia.stubs.server.newId

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theAdminApprovesOneListedEnrolmentAndRejectsOneLookedUpByCode() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        // Both enrolments are submitted before the Admin screen opens, so the first read of the
        // list already contains them.
        val approved = enrollingDevice(personLink(app, "Lucía Pérez"))
        val rejected = enrollingDevice(personLink(app, "Marcos Gil"))
        runBlocking { approved.enroll(); rejected.enroll() }

        app.click("Admin")
        // The list is read when the screen opens, unless the controller is busy, and then every 5 s.
        app.until { app.poll(6); app.shows("Lucía Pérez") }
        app.click("Lucía Pérez")
        app.waitForText("Autorizar")
        app.click("Autorizar")
        app.waitForText("Autorizar este equipo")
        app.confirm("Autorizar")
        // refreshed reads the state only once per call, so until keeps calling it until the
        // approval reaches the enrolling phone.
        app.until { refreshed(approved) == "active" }

        // enrollmentId is filled in by enroll(), so the !! fails only if that call failed.
        lookUp(app, rejected.state.value.enrollmentId!!)
        app.waitForText("Rechazar")
        app.click("Rechazar")
        app.waitForText("Rechazar este equipo")
        app.confirm("Rechazar")
        app.until { refreshed(rejected) == "rejected" }
    }

    @Test
    fun theAdminAuthorizesTheRecoveryOfAPersonWhoLostTheirPhone() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        val link = personLink(app, "Lucía Pérez")
        // The lost phone must be active before the replacement enrols under the same person's link
        // with purpose "recover".
        val lost = approvedDevice(enrollingDevice(link))
        val replacement = enrollingDevice(link, purpose = "recover")
        runBlocking { replacement.enroll() }
        // The replacement's enrolment is first approved through the core; the screen then only has
        // to authorize the recovery.
        approve(replacement)

        app.click("Admin")
        lookUp(app, replacement.state.value.enrollmentId!!)
        app.waitForText("Autorizar recuperación")
        app.type("Primer dispositivo perdido", lost.state.value.deviceId)
        // The checkbox carries no text of its own, so it is found through the sibling text beside
        // it and clicked only once it is enabled.
        app.act({ compose.onNode(isToggleable() and isEnabled() and hasAnySibling(hasText("Confirmo la reidentificación externa"))) }) { performClick() }
        app.click("Autorizar recuperación")
        app.waitForText("Inhabilitar equipos y autorizar recuperación")
        app.click("Confirmar autorización")
        // A recovered enrolment moves to "provisioning", not "active", once authorized.
        app.until { refreshed(replacement) == "provisioning" }
        assertEquals("disabled", app.server.devices.getValue(lost.state.value.deviceId).state)
    }

    @Test
    fun revokingThisDeviceForCompromiseClosesTheSessionAndTheCrlNamesIt() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        // Uses the admin's own invitation with purpose "link", so the admin has a second device
        // besides the one running the app.
        approvedDevice(enrollingDevice(app.server.invitationLink, purpose = "link"))
        // The device id of the phone running the app, which is the one revoked below.
        val self = appController.state.value.deviceId

        app.click("Admin")
        app.type("Equipo", self)
        app.click("Compromiso")
        app.click("Retirar")
        app.waitForText("Revocar dispositivo")
        app.click("Confirmar revocación")
        // Revoking the device the session runs on ends that session, which the next assertion
        // checks on the controller.
        app.waitForText("Sesión cerrada")
        assertFalse(appController.state.value.authenticated)
        // The CRL is fetched over a plain URL connection with no session and parsed as an X.509
        // CRL.
        val crl = URL("${app.server.url}/api/v1/crl").openStream().use { CertificateFactory.getInstance("X.509").generateCRL(it) as X509CRL }
        // Every certificate serial the server issued to the revoked device must appear on the
        // list.
        app.server.devices.getValue(self).serials.forEach { assertNotNull(crl.getRevokedCertificate(it)) }
    }

    @Test
    fun aCallerCreatesACaseChangesItsPolicyAndTheFirmsPolicy() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        val admin = app.server.admin.id
        val client = person(app, "Lucía Pérez", "client").id
        val lawyer = person(app, "Ana Ruiz", "lawyer").id
        val controller = appController
        runBlocking {
            // Reading the administration view first loads the people and cases that createCase and
            // updateCasePolicy work from.
            controller.refreshCaseAdministration()
            controller.createCase(CaseDraft("EXP-1", client, listOf(admin), admin, 1, "joint"))
            val created = controller.cases.value.cases.single { it.code == "EXP-1" }
            controller.updateCasePolicy(created, CaseDraft("EXP-1-A", client, listOf(admin, lawyer), admin, 2, "joint"))
            controller.updateGlobalPolicy(2, 8)
            // A final read makes the controller's cases view reflect the server after both policy
            // writes.
            controller.refreshCaseAdministration()
        }
        val view = controller.cases.value
        val updated = view.cases.single()
        // Packing the fields into one list makes a single failure show all three values at once.
        assertEquals(listOf("EXP-1-A", listOf(admin, lawyer), 2), listOf(updated.code, updated.lawyerPersonIds, updated.threshold))
        assertEquals(2 to 8, view.global!!.minThreshold to view.global!!.maxLawyers)
        assertTrue(view.me!!.admin && view.people.any { it.personId == client })
        assertTrue(app.shows("Admin"))
    }

    @Test
    fun aCallerPagesThroughThePendingEnrolments() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        val ids = (1..3).map { n ->
            enrollingDevice(personLink(app, "Persona $n")).also { runBlocking { it.enroll() } }.state.value.enrollmentId!!
        }
        // The !! on first.next below requires the first page not to hold all three enrolments, so
        // paging actually happens.
        val first = runBlocking { appController.listPendingEnrollments() }!!
        val second = runBlocking { appController.listPendingEnrollments(cursor = first.next!!) }!!
        assertEquals(null, second.next)
        // The admin's own enrolment is already active and so is not pending, which is why the
        // union of both pages must equal exactly these three ids.
        assertEquals(ids.toSet(), (first.items + second.items).map { it.id }.toSet())
    }

    /** The enrolment looked up by its code in "Consultar solicitud". */
    private fun lookUp(app: AppHarness, enrollmentId: String) {
        app.click("Consultar solicitud")
        app.type("Código del dispositivo", enrollmentId)
        app.clickIcon("Consultar")
    }

    /** The admin's own device approves [device]'s enrolment through the app's core. */
    private fun approve(device: SessionController) {
        val controller = appController
        runBlocking {
            controller.inspectEnrollment(device.state.value.enrollmentId!!)
            val candidate = controller.recovery.value.candidate!!
            // Hands back the id and keys that inspectEnrollment left in recovery.candidate,
            // unchanged.
            controller.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
        }
    }

    /** [device] enrolled, approved by the admin and active. */
    private fun approvedDevice(device: SessionController): SessionController {
        runBlocking { device.enroll() }
        approve(device)
        // On failure, the enrolling phone's own state message becomes the check's message.
        check(refreshed(device) == "active") { device.state.value.message }
        return device
    }

    /** A person the admin registered out of band, and the invitation link for that person. */
    private fun person(app: AppHarness, name: String, kind: String) =
        Person(newId(), name, kind, verified = true, admin = false, scheme = 1).also { app.server.people[it.id] = it }

    private fun personLink(app: AppHarness, name: String): String {
        val person = person(app, name, "client")
        return InvitationCodec.encode(Invitation(app.server.url, app.server.url, app.server.serviceId, person.id, person.scheme, app.server.ca.rootFingerprint, name))
    }

    /**
     * Another phone: the app's core opened on [link] as AndroidSessionModel does it (ProfileConfig
     * from the confirmed invitation, a new native identity, a SessionController), not yet enrolled.
     */
    private fun enrollingDevice(link: String, purpose: String = "initial"): SessionController {
        val invitation = InvitationCodec.decode(link)
        // The root DER returned here is stored in the phone's profile config on the next line.
        val rootDer = InvitationSetup.pinRoot(invitation, UrlConnectionTransport())
        val config = InvitationSetup.profileConfig(invitation, rootDer, Encoding.action(), "android", "Otro teléfono")
            .copy(enrollmentPurpose = purpose)
        // The person and device ids are passed to the native side as 16-byte hex values, together
        // with the scheme from the invitation.
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), config.signatureScheme)
        // A new PublicClientState and an empty callback keep this phone's state apart from the
        // app's controller.
        return SessionController(config, handle, PublicClientState(), {})
    }

    /** The enrolling device reads its enrolment again (answering the challenge once approved). */
    private fun refreshed(device: SessionController): String? {
        runBlocking { device.refreshEnrollment() }
        // Null until enroll() has produced an enrolment.
        return device.state.value.enrollmentState
    }

    /**
     * The getter looks up the application's live controller on each access; the !! fails when the
     * app has no controller.
     */
    private val appController: SessionController
        get() = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.controller.value!!
}
