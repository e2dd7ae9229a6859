package org.veltetia.android

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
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
import org.veltetia.core.NativeBridge
import org.veltetia.core.SessionController
import org.veltetia.stubs.android.DevicePromptStandIn

/** J01-J08 and J37: the identity on this device, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app by lazy { AppHarness(compose) }
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun j01ALinkReachingTheRunningAppIsConfirmedAndItsReplayIsNotTakenAgain() {
        CryptoTrace.shared.setEnabled(true)
        val scenario = app.launch()
        app.waitForText("Código de invitación")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.server.invitationLink))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        app.waitForText("Crear identidad y emparejar")
        scenario.recreate() // the new activity carries the link again as its launch intent
        app.waitForText("Crear identidad y emparejar")
        assertEquals(1, pins())
    }

    @Test
    fun j02APastedCodeIsShownShortAndValidAndAnInvalidOneDiscardsIt() {
        val scenario = app.launch()
        val code = invitation(root = otherRoot(), name = "Ana Pérez") // the check fails, so the field stays
        scenario.onActivity {
            it.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", code))
        }
        compose.onNodeWithContentDescription("Pegar invitación").performClick()
        app.waitForText("Reintentar")
        assertTrue(app.shows(InvitationEntry.abbreviate(code)))
        assertTrue(app.shows("Invitación válida · Ana Pérez"))
        field("Código de invitación").performTextReplacement("sdoc://alta?v=2")
        app.waitForText("Versión de invitación no admitida.")
        assertFalse(app.shows("Reintentar"))
        assertTrue(app.shows("Sin invitación"))
    }

    @Test
    fun j03ARootThatDiffersFailsIsCheckedAgainOnRetryAndIsDiscarded() {
        CryptoTrace.shared.setEnabled(true)
        app.launch(invitation(root = otherRoot()))
        app.waitForText("La raíz de la CA no coincide con la invitación.")
        app.click("Reintentar")
        app.until { pins() == 2 && app.shows("La raíz de la CA no coincide con la invitación.") }
        compose.onNodeWithContentDescription("Descartar invitación").performClick()
        app.waitForText("Sin invitación")
        assertFalse(app.shows("La raíz de la CA no coincide"))
        assertFalse(app.shows("Reintentar"))
    }

    @Test
    fun j04TheInvitationBecomesASealedIdentityOnThisDevice() {
        val before = aliases()
        app.launch(app.server.invitationLink)
        createIdentity("Teléfono de Ana")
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
        app.waitForText("Elija el esquema de firma indicado en la configuración.")
        app.click("ECDSA secp256k1")
        field("Dirección HTTPS de la API").performTextInput("http://localhost")
        app.click("Registrar equipo")
        app.waitForText("Revise las direcciones HTTPS")
        field("Dirección HTTPS de la API").performTextReplacement(app.server.url)
        field("Dirección HTTPS de la CA").performTextInput(app.server.url)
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
    fun j06TheStoredIdentityIsUnlockedAfterTheActivityIsRecreated() {
        val scenario = app.launch(app.server.invitationLink)
        createIdentity("Teléfono de Ana")
        scenario.recreate()
        waitLocked()
        assertFalse(app.shows("Teléfono de Ana"))
        app.click("Desbloquear")
        app.answerPrompt()
        app.waitForText("Dar de alta")
        assertTrue(app.shows("Teléfono de Ana"))
        assertTrue(app.shows("Administración"))
    }

    @Test
    fun j07TheHeaderTheLockedScreenAndAStopEachLockTheIdentity() {
        CryptoTrace.shared.setEnabled(true)
        val scenario = app.launch(app.server.invitationLink)
        createIdentity("Teléfono de Ana")
        app.enrol()
        app.signIn()
        val handle = handleOf(checkNotNull(model().controller.value))
        compose.onAllNodesWithContentDescription("Bloquear").onFirst().performClick()
        waitLocked()
        assertTrue(app.server.sessions.values.single().revoked)
        assertTrue(CryptoTrace.shared.steps.value.isEmpty())
        assertTrue(runCatching { NativeBridge.identityPublic(handle) }.isFailure)

        app.click("Desbloquear")
        app.until { DevicePromptStandIn.showing }
        app.click("Bloquear") // the locked screen's button while the prompt is up
        waitLocked()
        assertFalse(DevicePromptStandIn.showing)
        assertTrue(model().controller.value == null)

        app.click("Desbloquear")
        app.answerPrompt()
        app.until { model().controller.value != null }
        scenario.moveToState(Lifecycle.State.CREATED)
        app.until { model().controller.value == null }
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitLocked()
    }

    @Test
    fun j08AnIdentityWhoseSchemeTheServerRefusedIsDiscardedFromTheDevice() {
        val before = aliases()
        app.launch(invitation(scheme = 2)) // the person's scheme is 1
        createIdentity("Teléfono de Ana", seconds = 60)
        val alias = (aliases() - before).single()
        app.click("Dar de alta")
        app.waitForText("El servidor no aceptó el esquema de estas claves")
        app.click("Descartar esta identidad")
        app.click("Descartar identidad")
        app.waitForText("Identidad descartada")
        assertFalse(profile().exists())
        assertFalse(alias in aliases())
        assertTrue(app.shows("Código de invitación"))
    }

    @Test
    fun j37ATypedInvitationSurvivesTheProcessDyingAndIsCheckedOnceMore() {
        CryptoTrace.shared.setEnabled(true)
        val scenario = app.launch()
        field("Código de invitación").performTextInput(app.server.invitationLink)
        app.waitForText("Crear identidad y emparejar")
        freshModelOnRecreation()
        scenario.recreate()
        app.waitForText("Crear identidad y emparejar")
        assertEquals(2, pins())
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** J04 from a confirmed invitation, with the device label [label]. */
    private fun createIdentity(label: String, seconds: Long = 20) {
        app.waitForText("Crear identidad y emparejar")
        compose.onNode(hasSetTextAction()).performTextReplacement(label)
        app.click("Crear identidad y emparejar")
        app.answerPrompt(seconds)
        app.waitForText("Dar de alta", seconds)
    }

    /** The locked screen with an identity, no longer busy. */
    private fun waitLocked() = app.until { app.shows("Desbloquear") && !model().local.value.busy }

    private fun invitation(root: String = app.server.ca.rootFingerprint, scheme: Int = 1, name: String = "Administración") =
        InvitationCodec.encode(Invitation(app.server.url, app.server.url, app.server.serviceId, app.server.admin.id, scheme, root, name))

    private fun otherRoot() = app.server.ca.rootFingerprint.reversed()

    /** How many times the CA root was fetched and pinned (the trace records each check). */
    private fun pins() = CryptoTrace.shared.steps.value.count { it.title == "Fijar la raíz" }

    private fun model() = context.javaClass.getMethod("getSessions").invoke(context) as AndroidSessionModel

    private fun profile() = File(context.noBackupFilesDir, "custody/profile.json")

    private fun aliases() = app.server.let { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList().toSet() }

    private fun handleOf(controller: SessionController) =
        SessionController::class.java.getDeclaredField("handle").apply { isAccessible = true }.getLong(controller)

    /** The process dies with the activity: the recreated activity meets a new session model and only its Bundle. */
    private fun freshModelOnRecreation() {
        val application = context as Application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, saved: Bundle?) {
                if (saved == null) return
                application.javaClass.getDeclaredField("sessions\$delegate").apply { isAccessible = true }
                    .set(application, lazyOf(AndroidSessionModel(AndroidProfileStore(application))))
            }
            override fun onActivityCreated(activity: Activity, saved: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
