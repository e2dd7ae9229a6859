package org.veltetia.android

import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.veltetia.core.CaseDraft
import org.veltetia.core.Encoding
import org.veltetia.core.InvitationCodec
import org.veltetia.core.InvitationSetup
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController
import org.veltetia.core.UrlConnectionTransport
import org.veltetia.core.createCase
import org.veltetia.core.refreshCaseAdministration
import org.veltetia.stubs.server.Person
import org.veltetia.stubs.server.StandInServer

/** Another party of a case, acting from its own enrolled device through the app's core. */
class CaseParty(val personId: String, val controller: SessionController) {
    val deviceId: String get() = controller.state.value.deviceId

    /** Runs one of the controller's suspend calls; a failure shows only in the controller's state, which the caller checks. */
    fun act(action: suspend SessionController.() -> Unit) = runBlocking { controller.action() }
}

/**
 * The set-up the document jobs share: people registered on the stand-in server, each enrolled on
 * its own device by a SessionController made as AndroidSessionModel makes one (the admin's
 * approval given through the stand-in's API with the signed-in admin's session), and cases
 * created by the signed-in admin's own controller in the app.
 */
object CaseParties {
    private val random = SecureRandom()

    private fun id(): String = Encoding.hex(ByteArray(16).also(random::nextBytes))

    /** A registered person (what the admin's registration leaves on the server); kind "client" or "lawyer". */
    fun person(server: StandInServer, name: String, kind: String): String =
        Person(id(), name, kind, verified = true, admin = false, scheme = 1).also { server.people[it.id] = it }.id

    /** A person registered and enrolled on a device of their own, signed in. */
    fun party(server: StandInServer, name: String, kind: String): CaseParty {
        val personId = person(server, name, kind)
        val config = ProfileConfig(
            apiUrl = server.url,
            caUrl = server.url,
            rootDer = Encoding.base64(server.ca.rootDer),
            serviceId = server.serviceId,
            personId = personId,
            deviceId = id(),
            deviceClass = "android",
            label = "Teléfono de $name",
        )
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(personId, 16), Encoding.hex(config.deviceId, 16), 1)
        val party = CaseParty(personId, SessionController(config, handle, PublicClientState(), {}))
        party.act { enroll() }
        approve(server, checkNotNull(party.controller.state.value.enrollmentId) { party.controller.state.value.message })
        party.act { refreshEnrollment() }
        check(party.controller.state.value.enrollmentState == "active") { party.controller.state.value.message }
        party.act { login() }
        check(party.controller.state.value.authenticated) { party.controller.state.value.message }
        return party
    }

    /** The signed-in admin approves the enrolment (POST /enrollments/{id}/decision with the admin's session). */
    private fun approve(server: StandInServer, enrollmentId: String) {
        val token = server.sessions.values.last { it.person == server.admin.id && !it.revoked }.token
        val connection = URL("${server.url}/api/v1/enrollments/$enrollmentId/decision").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"decision":"approve"}""".encodeToByteArray()) }
        check(connection.responseCode == 200) { "approval: ${connection.responseCode}" }
    }

    /** The app's own controller: the signed-in admin on this phone. */
    fun admin(): SessionController =
        checkNotNull(ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.controller.value)

    /**
     * The signed-in admin creates a case (SessionController.createCase) with [client] and the
     * [lawyers] (the admin first, as manager); returns its id.
     */
    fun case(server: StandInServer, code: String, client: String, lawyers: List<String>, threshold: Int, mode: String): String {
        val admin = admin()
        runBlocking {
            admin.refreshCaseAdministration()
            admin.createCase(CaseDraft(code, client, listOf(server.admin.id) + lawyers, server.admin.id, threshold, mode))
        }
        return admin.cases.value.cases.firstOrNull { it.code == code }?.id ?: error(admin.cases.value.message)
    }

    /** The firm's admin on a phone of their own: the seeded first admin, enrolled, signed in, rights read. */
    fun adminDevice(server: StandInServer): SessionController {
        val invitation = InvitationCodec.decode(server.invitationLink)
        val config = InvitationSetup.profileConfig(invitation, InvitationSetup.pinRoot(invitation, UrlConnectionTransport()), Encoding.action(), "android", "Teléfono de administración")
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), config.signatureScheme)
        val admin = SessionController(config, handle, PublicClientState(), {})
        runBlocking {
            admin.enroll()
            repeat(5) { if (admin.state.value.enrollmentState != "active") admin.refreshEnrollment() }
            admin.login()
            admin.refreshDevices()
        }
        check(admin.recovery.value.isAdmin) { admin.state.value.message + " / " + admin.recovery.value.message }
        return admin
    }
}
