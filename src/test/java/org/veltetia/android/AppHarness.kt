package org.veltetia.android

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.veltetia.stubs.android.DevicePromptStandIn
import org.veltetia.stubs.android.HostPlatform
import org.veltetia.stubs.server.StandInServer

/**
 * What the host class and the job tests share: the API/CA stand-in started in-process, the phone
 * parts Robolectric lacks installed, MainActivity launched as Android would, and the ways a person
 * at the phone answers it (the device-credential prompt) and reads it (texts, screenshot).
 */
class AppHarness(val compose: ComposeTestRule, port: Int = 0) {
    val server: StandInServer = StandInServer.start(port, Files.createTempDirectory("stand-in").toFile())

    init {
        StandInServer.trust(server)
        HostPlatform.install()
    }

    /** Starts MainActivity from the launcher, or with [link] as a VIEW intent. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
    }

    /**
     * Lets the app run, in real time (its I/O runs on other threads and posts back to the main
     * looper, which this idles), until [done] holds; fails after [seconds].
     */
    fun until(seconds: Long = 20, done: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.nanoTime() < deadline) { "Not reached in $seconds s; screen: ${texts()}" }
            Thread.sleep(50)
        }
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, seconds: Long = 20) = until(seconds) { shows(text) }

    /** The person at the phone confirms with the device credential once the prompt is up. */
    fun answerPrompt(seconds: Long = 20) {
        until(seconds) { DevicePromptStandIn.showing }
        DevicePromptStandIn.confirm()
        compose.waitForIdle()
    }

    fun click(text: String) {
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() } // only inside a scrolling container
        node.performClick()
        compose.waitForIdle()
    }

    /** J01 + J04: the invitation link arrives, is confirmed, and the identity is created on this device. */
    fun createIdentity(link: String = server.invitationLink) {
        launch(link)
        waitForText("Crear identidad y emparejar")
        click("Crear identidad y emparejar")
        answerPrompt()
        waitForText("Dar de alta")
    }

    /** J10: "Dar de alta" until the enrolment is active (the seeded bootstrap approves the first admin). */
    fun enrol() {
        click("Dar de alta")
        until { shows("Activa") }
    }

    /** J11: "Iniciar sesión" from the session header. */
    fun signIn() {
        click("Iniciar sesión")
        waitForText("Sesión iniciada")
    }

    /** The first admin, enrolled and signed in on this device. */
    fun signedInAdmin() {
        createIdentity()
        enrol()
        signIn()
    }

    /** Every text on the screen, in reading order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out.filter { it.isNotBlank() }
    }

    fun screenshot(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
