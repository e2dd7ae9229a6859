package org.veltetia.android

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.StringReader
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.CryptoTrace
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec
import org.veltetia.core.SessionController
import org.veltetia.core.TraceFlow

/** J11-J12 (sign-out, session expiry), J33 (trace) and J35 (PEM export). */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private fun enabledTabs() = compose.onAllNodes(tabs and isEnabled()).fetchSemanticsNodes().size

    @Test
    fun signingOutRevokesTheSessionAndClosesTheNormalDestinations() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        assertEquals(4, enabledTabs())
        app.until { compose.onAllNodes(hasText("Cerrar sesión") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.click("Cerrar sesión")
        app.waitForText("Sesión cerrada.")
        assertTrue(app.shows("Iniciar sesión"))
        assertTrue(app.server.sessions.values.single().revoked)
        assertEquals(1, enabledTabs())
    }

    @Test
    fun aShortSessionCountsDownWarnsInItsLastMinuteAndExpires() {
        val app = AppHarness(compose)
        app.server.sessionSeconds = 25
        app.createIdentity()
        app.enrol()
        app.click("Iniciar sesión")
        app.waitForText("Cerrar sesión")
        assertTrue(app.texts().any { Regex("Sesión 00:[0-2]\\d").matches(it) })
        assertTrue(app.shows("La sesión vence en menos de un minuto"))
        app.until(90) { app.shows("Sesión vencida") && app.shows("Iniciar sesión") }
        assertFalse(app.shows("La sesión vence en menos de un minuto"))
        assertEquals(1, enabledTabs())
    }

    @Test
    fun theTraceKeyShowsClearsClosesAndTurnsOffTheCryptoTrace() {
        val app = AppHarness(compose)
        app.launch(app.server.invitationLink)
        app.waitForText("Crear identidad y emparejar")
        traceKey().performClick()
        app.waitForText("Bitácora criptográfica")
        app.click("Crear identidad y emparejar")
        app.answerPrompt()
        app.waitForText("Dar de alta")
        app.enrol()
        app.signIn()
        traceKey().performClick()
        app.waitForText("Bitácora criptográfica")
        // The login is recorded, whichever of the trace's rows the sheet has in view.
        app.until { CryptoTrace.shared.steps.value.any { it.flow == TraceFlow.SESION && it.title == "Abrir la sesión" } }
        assertFalse(app.shows("Sin operaciones aún"))
        compose.onNodeWithContentDescription("Vaciar bitácora").performClick()
        app.waitForText("Sin operaciones aún")
        assertTrue(CryptoTrace.shared.steps.value.isEmpty())
        compose.onNodeWithContentDescription("Cerrar").performClick()
        app.until { compose.onAllNodes(hasContentDescription("Vaciar bitácora")).fetchSemanticsNodes().isEmpty() }
        traceKey().performTouchInput { longClick() }
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Apagada")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun anRsaPssIdentityExportsItsSigningKeysUnderAValidPassword() {
        val app = AppHarness(compose)
        val person = "b".repeat(32)
        val server = app.server
        app.createIdentity(InvitationCodec.encode(Invitation(server.url, server.url, server.serviceId, person, 2, server.ca.rootFingerprint, "Beatriz Soto")))
        val controller = controller()
        val written = mutableListOf<ByteArray>()
        runBlocking { controller.exportSigningKeys("corta".encodeToByteArray()) { a, b -> written += a; written += b } }
        assertEquals("La contraseña no es válida. Use al menos 12 caracteres.", controller.state.value.message)
        assertTrue(written.isEmpty())
        runBlocking { controller.exportSigningKeys("una clave larga".encodeToByteArray()) { a, b -> written += a.copyOf(); written += b.copyOf() } }
        assertEquals("Par de claves de firma exportado.", controller.state.value.message)
        val sealed = written.single { it.decodeToString().contains("-----BEGIN ENCRYPTED PRIVATE KEY-----") }
        val info = (PEMParser(StringReader(sealed.decodeToString())).readObject() as PKCS8EncryptedPrivateKeyInfo)
            .decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build("una clave larga".toCharArray()))
        assertTrue(info.privateKeyAlgorithm.algorithm.id.startsWith("1.2.840.113549.1.1."))
    }

    private fun traceKey() = compose.onNode(hasContentDescription("Bitácora criptográfica") and SemanticsMatcher.keyIsDefined(SemanticsProperties.StateDescription))

    private fun controller(): SessionController =
        checkNotNull(ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.controller.value)
}
