package org.veltetia.android

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.veltetia.core.Encoding
import org.veltetia.core.InvitationCodec
import org.veltetia.core.InvitationSetup
import org.veltetia.core.NativeBridge
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController
import org.veltetia.core.UrlConnectionTransport

@RunWith(RobolectricTestRunner::class)
class InvitationAdminTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theAdminRegistersALawyerSharesTheInvitationQrAndSeesItUsedOnceApproved() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        app.click("Admin")
        app.click("Personas")
        app.type("Nombre", "Ana Ruiz")
        app.click("Abogado")
        app.click("Identidad verificada")
        app.click("Crear invitación")
        app.waitForText("Compartir")
        compose.onNodeWithContentDescription("Código QR de la invitación").assertExists()

        compose.onNodeWithContentDescription("Copiar").performScrollTo().performClick()
        val application = ApplicationProvider.getApplicationContext<Application>()
        val link = application.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        val invitation = InvitationCodec.decode(link)
        val person = app.server.people.getValue(invitation.person)
        assertEquals(listOf("Ana Ruiz", "lawyer", true), listOf(person.name, person.kind, person.verified))
        app.waitForText(invitation.fingerprint())
        app.click("Compartir")
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        val phone = phoneOpening(link)
        runBlocking { phone.enroll() }
        app.poll(6)
        app.click("Revisar solicitud")
        app.waitForText("Rechazar")
        app.click("Autorizar")
        app.confirm("Autorizar")
        app.until { app.server.identity.enrollments.getValue(phone.state.value.enrollmentId!!).state == "challenge_ready" }
        runBlocking { phone.refreshEnrollment() }
        app.click("Personas")
        app.poll(6)
        app.waitForText("Usada")
    }

    /** The invited person's phone: the app's core opened on [link] as AndroidSessionModel does it. */
    private fun phoneOpening(link: String): SessionController {
        val invitation = InvitationCodec.decode(link)
        val config = InvitationSetup.profileConfig(invitation, InvitationSetup.pinRoot(invitation, UrlConnectionTransport()), Encoding.action(), "android", "Teléfono de Ana")
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), config.signatureScheme)
        return SessionController(config, handle, PublicClientState(), {})
    }
}
