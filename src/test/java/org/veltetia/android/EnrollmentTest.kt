/*
 * Follows a client enrolling this phone from an invitation: the first request is rejected, the
 * retry is approved, and the poll brings the enrolment to "Activa". The admin side runs through a
 * separate admin device's controller, and `decide` checks the resulting state stored on
 * `app.server`. The test also checks that the retry reuses the same device id and keys.
 */
package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec
import org.veltetia.core.SessionController
import org.veltetia.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aClientEnrolsThisPhoneWithTheirInvitationRetriesAfterARejectionAndIsApproved() {
        val app = AppHarness(compose)
        // The admin device exists on the server before the invitation is made, because it decides
        // the requests.
        val admin = CaseParties.adminDevice(app.server)
        val person = CaseParties.person(app.server, "Lucía Pérez", "client")
        // The invitation carries the server URL twice, the service id, the person, scheme 1, the
        // CA root fingerprint and the display name.
        app.createIdentity(InvitationCodec.encode(Invitation(app.server.url, app.server.url, app.server.serviceId, person, 1, app.server.ca.rootFingerprint, "Lucía Pérez")))

        app.click("Dar de alta")
        app.waitForText("Por aprobar")
        decide(admin, app.server, person, approve = false)
        app.poll(6)
        app.waitForText("Rechazada")

        app.click("Reintentar alta")
        app.waitForText("Por aprobar")
        // The destructuring needs at least two requests for this person: the rejected one and the
        // retry.
        val (first, second) = app.server.identity.enrollments.values.filter { it.person == person }
        // Arrays are compared through `toList()`, because array `equals` compares identity, not
        // contents.
        assertEquals(listOf(first.device, first.spki.toList(), first.receivingKey.toList()), listOf(second.device, second.spki.toList(), second.receivingKey.toList()))
        decide(admin, app.server, person, approve = true)
        // The poll reads the approval, answers the challenge and checks the certificates.
        app.poll(6)
        app.waitForText("Activa")
    }

    /** The admin looks up the person's latest request by its code and approves or rejects it. */
    private fun decide(admin: SessionController, server: StandInServer, person: String, approve: Boolean) = runBlocking {
        // `last` picks this person's most recent request, going by the map's iteration order.
        admin.inspectEnrollment(server.identity.enrollments.values.last { it.person == person }.id)
        val candidate = checkNotNull(admin.recovery.value.candidate) { admin.recovery.value.message }
        admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, approve)
        // Approval must leave the request at "challenge_ready" and rejection at "rejected";
        // otherwise the controller's message is reported.
        check(server.identity.enrollments.getValue(candidate.id).state == if (approve) "challenge_ready" else "rejected") { admin.recovery.value.message }
    }
}
