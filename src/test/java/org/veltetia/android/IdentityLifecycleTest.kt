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
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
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
import org.veltetia.stubs.android.DevicePromptStandIn

/** J01, J02, J06, J07, J37: the invitation on its way in and the identity's lifecycle, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class IdentityLifecycleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app by lazy { AppHarness(compose) }
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun j01TheLaunchLinkIsTakenOnceAndALinkReachingTheRunningAppReplacesIt() {
        traceFromNow()
        val scenario = app.launch(app.server.invitationLink)
        app.waitForText("Crear identidad y emparejar")
        scenario.recreate() // the new activity carries the same link as its launch intent
        app.waitForText("Crear identidad y emparejar")
        assertEquals(1, pins())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(invitation(name = "Ana Pérez")))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        app.waitForText("Ana Pérez")
        app.waitForText("Crear identidad y emparejar")
        assertEquals(2, pins())
    }

    @Test
    fun j02ATypedCodeIsShownShortAndValidAndAPastedInvalidOneShowsItsError() {
        app.launch()
        val code = invitation(root = otherRoot(), name = "Ana Pérez") // the check fails, so the field stays
        field().performTextInput(code)
        app.waitForText("Reintentar")
        assertTrue(app.shows(InvitationEntry.abbreviate(code)))
        assertTrue(app.shows("Invitación válida · Ana Pérez"))
        app.clickIcon("Borrar invitación") // a valid code is read-only: clearing is the move offered
        copy("sdoc://alta?v=2")
        app.clickIcon("Pegar invitación")
        app.waitForText("Versión de invitación no admitida.")
        assertFalse(app.shows("Reintentar"))
        assertFalse(app.shows("Invitación válida"))
        assertTrue(app.shows("Sin invitación"))
    }

    @Test
    fun j06TheStoredIdentityIsUnlockedAfterTheActivityIsRecreated() {
        val scenario = app.launch(app.server.invitationLink)
        createIdentity("Teléfono de Ana")
        scenario.recreate() // the stop on the way locks it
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
        traceFromNow()
        val scenario = app.launch(app.server.invitationLink)
        createIdentity("Teléfono de Ana")
        app.enrol()
        app.signIn()
        app.clickIcon("Bloquear") // the header's lock
        waitLocked()
        app.until { app.server.sessions.values.single().revoked }
        assertTrue(CryptoTrace.shared.steps.value.isEmpty())

        app.click("Desbloquear")
        app.until { DevicePromptStandIn.showing }
        app.click("Bloquear") // the locked screen's button, while the prompt is up
        waitLocked()
        assertFalse(DevicePromptStandIn.showing)

        app.click("Desbloquear")
        app.answerPrompt()
        app.signIn()
        scenario.moveToState(Lifecycle.State.CREATED) // the activity stops
        app.until { app.server.sessions.values.all { it.revoked } }
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitLocked()
        assertEquals(2, app.server.sessions.size)
    }

    @Test
    fun j37TheTypedInvitationOutlivesTheProcessAndTheHandledLaunchLinkIsNotTakenAgain() {
        traceFromNow()
        val scenario = app.launch(app.server.invitationLink)
        app.waitForText("Crear identidad y emparejar")
        app.clickIcon("Descartar invitación")
        field().performTextInput(invitation(name = "Ana Pérez"))
        app.waitForText("Crear identidad y emparejar")
        freshModelOnRecreation()
        scenario.recreate() // the new activity carries the first link again as its launch intent
        app.waitForText("Crear identidad y emparejar")
        assertTrue(app.shows("Ana Pérez"))
        assertEquals(3, pins())
    }

    /** J04 from a confirmed invitation, with the device label [label]. */
    private fun createIdentity(label: String) {
        app.waitForText("Crear identidad y emparejar")
        compose.onNode(hasSetTextAction()).performTextReplacement(label)
        app.click("Crear identidad y emparejar")
        app.answerPrompt()
        app.waitForText("Dar de alta")
    }

    /** The locked screen with an identity, no longer busy. */
    private fun waitLocked() = app.until { app.shows("Desbloquear") && !app.shows("Bloquear") }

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

    private fun field() = compose.onNode(hasSetTextAction() and hasText("Código de invitación"))

    private fun copy(text: String) =
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))

    private fun invitation(root: String = app.server.ca.rootFingerprint, name: String = "Administración") =
        InvitationCodec.encode(Invitation(app.server.url, app.server.url, app.server.serviceId, app.server.admin.id, 1, root, name))

    private fun otherRoot() = app.server.ca.rootFingerprint.reversed()

    /** The trace is shared by every test in this JVM: on, and empty from here. */
    private fun traceFromNow() = CryptoTrace.shared.run { setEnabled(true); clear() }

    /** How many times the CA root was fetched and pinned (the trace records each check). */
    private fun pins() = CryptoTrace.shared.steps.value.count { it.title == "Fijar la raíz" }
}
