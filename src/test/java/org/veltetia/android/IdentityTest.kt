/*
 * Tests how the device identity is created from the app's start. A mismatched CA root fails, is
 * checked again on retry and is discarded. An invitation yields a new AndroidKeyStore alias and a
 * profile file naming that device. The manual form rejects missing or non-HTTPS input. An identity
 * whose scheme the server refuses is removed from both the keystore and the profile. `pins()`
 * counts the trace steps titled "Fijar la raíz", and `aliases()` snapshots the keystore, so tests
 * compare counts and sets before and after.
 */
package org.veltetia.android

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.CryptoTrace
import org.veltetia.core.Encoding
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec

/** J03, J04, J05, J08: the identity on this device, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app by lazy { AppHarness(compose) }
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun j03ARootThatDiffersFailsIsCheckedAgainOnRetryAndIsDiscarded() {
        // The trace is switched on so that each root check is recorded for `pins()`.
        CryptoTrace.shared.setEnabled(true)
        app.launch(invitation(root = otherRoot()))
        app.waitForText("La raíz de la CA no coincide con la invitación.")
        app.click("Reintentar")
        // The second pin comes from the retry, which must end in the same mismatch message.
        app.until { pins() == 2 && app.shows("La raíz de la CA no coincide con la invitación.") }
        compose.onNodeWithContentDescription("Descartar invitación").performClick()
        app.waitForText("Sin invitación")
        assertFalse(app.shows("La raíz de la CA no coincide"))
        assertFalse(app.shows("Reintentar"))
    }

    @Test
    fun j04TheInvitationBecomesASealedIdentityOnThisDevice() {
        // The aliases are snapshotted first, so the difference afterwards is the one key this
        // identity created.
        val before = aliases()
        app.launch(app.server.invitationLink)
        createIdentity("Teléfono de Ana")
        // The alias is `org.veltetia.identity.v1.` followed by the device id, which must also
        // appear in the stored profile.
        val deviceId = (aliases() - before).single().removePrefix("org.veltetia.identity.v1.")
        assertTrue(profile().readText().contains(deviceId))
        assertTrue(app.shows("Teléfono de Ana"))
    }

    @Test
    fun j05WithoutAnInvitationTheFormChecksItsInputAndCreatesTheIdentity() {
        app.launch()
        app.click("Sin invitación")
        listOf("Primer equipo", "Equipo adicional", "Sustituir equipo", "Recuperar", "ECDSA secp256k1", "RSA-PSS 3072")
            .forEach { assertTrue(it, app.shows(it)) }
        app.click("Registrar equipo")
        // Submitting before choosing a scheme must produce this message.
        app.waitForText("Elija el esquema de firma indicado en la configuración.")
        app.click("ECDSA secp256k1")
        field("Dirección HTTPS de la API").performTextInput("http://localhost")
        app.click("Registrar equipo")
        app.waitForText("Revise las direcciones HTTPS")
        field("Dirección HTTPS de la API").performTextReplacement(app.server.url)
        field("Dirección HTTPS de la CA").performTextInput(app.server.url)
        // The trust root is entered as the CA's DER bytes in base64url, as the field's label asks.
        field("Raíz de confianza (DER base64url)").performTextInput(Encoding.base64(app.server.ca.rootDer))
        field("Identificador del servicio").performTextInput(app.server.serviceId)
        field("Identificador de persona").performTextInput(app.server.admin.id)
        field("Nombre del dispositivo").performTextReplacement("Teléfono de Ana")
        app.click("Registrar equipo")
        app.answerPrompt()
        app.waitForText("Dar de alta")
        assertTrue(profile().isFile)
    }

    @Test
    fun j08AnIdentityWhoseSchemeTheServerRefusedIsDiscardedFromTheDevice() {
        val before = aliases()
        app.launch(invitation(scheme = 2)) // the person's scheme is 1
        // A 120-second wait here instead of the default 60.
        createIdentity("Teléfono de Ana", seconds = 120)
        val alias = (aliases() - before).single()
        app.click("Dar de alta")
        app.waitForText("El servidor no aceptó el esquema de estas claves")
        app.click("Descartar esta identidad")
        app.click("Descartar identidad")
        app.waitForText("Identidad descartada")
        assertFalse(profile().exists())
        // Discarding must delete the keystore key as well as the profile file.
        assertFalse(alias in aliases())
        assertTrue(app.shows("Código de invitación"))
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** J04 from a confirmed invitation, with the device label [label]. */
    private fun createIdentity(label: String, seconds: Long = 60) {
        app.waitForText("Crear identidad y emparejar")
        compose.onNode(hasSetTextAction()).performTextReplacement(label)
        app.click("Crear identidad y emparejar")
        // The same timeout bounds both the device prompt and the wait for "Dar de alta".
        app.answerPrompt(seconds)
        app.waitForText("Dar de alta", seconds)
    }

    private fun invitation(root: String = app.server.ca.rootFingerprint, scheme: Int = 1, name: String = "Administración") =
        InvitationCodec.encode(Invitation(app.server.url, app.server.url, app.server.serviceId, app.server.admin.id, scheme, root, name))

    /**
     * Reversing the real fingerprint gives a different value of the same length.
     */
    private fun otherRoot() = app.server.ca.rootFingerprint.reversed()

    /** How many times the CA root was fetched and pinned (the trace records each check). */
    private fun pins() = CryptoTrace.shared.steps.value.count { it.title == "Fijar la raíz" }

    /**
     * The profile lives under `noBackupFilesDir`, in `custody/profile.json`.
     */
    private fun profile() = File(context.noBackupFilesDir, "custody/profile.json")

    /**
     * `load(null)` has to be called before the keystore lists its aliases; the set allows the
     * before-and-after difference.
     */
    private fun aliases() = app.server.let { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList().toSet() }
}
