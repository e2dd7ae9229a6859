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
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.robolectric.shadows.ShadowBiometricPrompt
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

    fun waitForText(text: String, seconds: Long = 20) =
        compose.waitUntil(seconds * 1000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The person at the phone confirms with the device credential once the prompt is up. */
    fun answerPrompt(seconds: Long = 20) {
        compose.waitUntil(seconds * 1000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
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
