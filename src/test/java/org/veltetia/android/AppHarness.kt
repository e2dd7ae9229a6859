package org.veltetia.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.veltetia.stubs.android.CodeScannerStandIn
import org.veltetia.stubs.android.DevicePromptStandIn
import org.veltetia.stubs.android.DocumentsStandIn
import org.veltetia.stubs.android.HostPlatform
import org.veltetia.stubs.server.StandInServer

/**
 * What the host class and the job tests share: the API/CA stand-in started in-process, the phone
 * parts Robolectric lacks installed, MainActivity launched as Android would, and the ways a person
 * at the phone answers it (the device-credential prompt, the document pickers, the code scanner)
 * and reads it (texts, screenshot).
 */
class AppHarness(val compose: ComposeTestRule, port: Int = 0) {
    val server: StandInServer = StandInServer.start(port, Files.createTempDirectory("stand-in").toFile())

    /** The host folder that the documents stand-in serves: the phone's storage as the pickers show it. */
    val documents: File = Files.createTempDirectory("documents").toFile()

    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        StandInServer.trust(server)
        HostPlatform.install()
        DocumentsStandIn.install(documents)
    }

    /** Starts MainActivity from the launcher, or with [link] as a VIEW intent. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).also { scenario = it }
    }

    /**
     * Lets the app run, in real time (its I/O runs on other threads and posts back to the main
     * looper, which this idles), until [done] holds; fails after [seconds].
     */
    fun until(seconds: Long = 60, done: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.nanoTime() < deadline) { "Not reached in $seconds s; screen: ${texts()}" }
            Thread.sleep(50)
        }
    }

    /** Lets [seconds] pass on the composition's clock and the main looper, so the app's timed polls come round. */
    fun poll(seconds: Long) {
        compose.mainClock.advanceTimeBy(seconds * 1_000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, seconds: Long = 60) = until(seconds) { shows(text) }

    /** The person at the phone confirms with the device credential once the prompt is up. */
    fun answerPrompt(seconds: Long = 60) {
        until(seconds) { DevicePromptStandIn.showing }
        DevicePromptStandIn.confirm()
        compose.waitForIdle()
    }

    /**
     * Finds the one control that [target] picks out (its matcher asks for it enabled) and acts on it
     * as one step, scrolled into view first when it sits in a scrolling column. The app disables its
     * controls while busy, and a timed poll can start between finding the control and acting on it.
     * The perform steps check the node before they reach it, so when [action] fails those checks
     * (the control went away or was disabled), nothing reached it: the whole step waits and is done
     * again, until [seconds] have passed.
     */
    fun act(target: () -> SemanticsNodeInteraction, seconds: Long = 60, action: SemanticsNodeInteraction.() -> Unit) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            until(seconds) { runCatching { target().fetchSemanticsNode() }.isSuccess }
            try {
                target().apply { runCatching { performScrollTo() } }.action()
                compose.waitForIdle()
                return
            } catch (missed: AssertionError) {
                if (System.nanoTime() > deadline) throw missed
            }
        }
    }

    /** Clicks the enabled control [text] (the app disables its controls while busy). */
    fun click(text: String) =
        // The control's own click action, as accessibility taps it: an injected touch was now and then lost.
        act({ compose.onNode(hasText(text) and isEnabled()) }) { performSemanticsAction(SemanticsActions.OnClick) }

    /** Clicks the control labelled [label] once the app's controller, no longer busy, has enabled it. */
    fun press(label: String) {
        until { !CaseParties.admin().state.value.busy && compose.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click(label)
    }

    /** The dialog's confirm button [text], drawn after the card's button of the same text. */
    fun confirm(text: String) =
        act({ compose.onAllNodes(hasText(text) and isEnabled()).onLast() }) { performSemanticsAction(SemanticsActions.OnClick) }

    /** Types [text] into the enabled field labelled [label]. */
    fun type(label: String, text: String) =
        act({ compose.onNode(hasSetTextAction() and hasText(label) and isEnabled()) }) { performTextInput(text) }

    /** Clicks an enabled icon button by its content description ("Escanear código QR", "Bloquear"). */
    fun clickIcon(description: String) =
        act({ compose.onNode(hasContentDescription(description) and isEnabled()) }) { performSemanticsAction(SemanticsActions.OnClick) }

    /** Clicks the icon button [description] once the app's controller is no longer busy. */
    fun pressIcon(description: String) {
        until { !CaseParties.admin().state.value.busy }
        clickIcon(description)
    }

    /** OpenDocument: once a picker is open, the person chooses [file] (inside [documents]). */
    fun pick(file: File) = answerPicker(Intent.ACTION_OPEN_DOCUMENT) { DocumentsStandIn.documentUri(file) }

    /** OpenDocumentTree: once a picker is open, the person chooses the folder [dir] (inside [documents]). */
    fun pickFolder(dir: File = documents) = answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE) { DocumentsStandIn.treeUri(dir) }

    /**
     * CreateDocument: once a picker is open, the person saves a new empty document in [dir] under
     * [name] (the app's suggested name when null); returns the host file.
     */
    fun pickNewDocument(name: String? = null, dir: File = documents): File {
        lateinit var file: File
        answerPicker(Intent.ACTION_CREATE_DOCUMENT) { request ->
            file = File(dir, name ?: checkNotNull(request.getStringExtra(Intent.EXTRA_TITLE)))
            file.writeBytes(ByteArray(0))
            DocumentsStandIn.documentUri(file)
        }
        return file
    }

    /** Waits until the app started a picker for result ([action]) and answers it with [answer]'s URI. */
    private fun answerPicker(action: String, answer: (Intent) -> Uri) {
        var request: Intent? = null
        until { request = activity().let { shadowOf(it).nextStartedActivityForResult?.intent }; request != null }
        val intent = checkNotNull(request)
        check(intent.action == action) { "The app opened ${intent.action}, not $action" }
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, Intent().setData(answer(intent)))
        compose.waitForIdle()
    }

    private fun activity(): MainActivity {
        var current: MainActivity? = null
        checkNotNull(scenario) { "Not launched" }.onActivity { current = it }
        return checkNotNull(current)
    }

    /** Once the code scanner is open, the camera sees [picture] (e.g. [qrPicture]). */
    fun scan(picture: Bitmap) {
        until { CodeScannerStandIn.showing }
        check(CodeScannerStandIn.show(picture)) { "No QR code in the picture" }
        compose.waitForIdle()
    }

    /** A picture of a QR code holding [text], made with ZXing, as a camera would see it printed. */
    fun qrPicture(text: String, size: Int = 400): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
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

    /** J25: under the recovery grant loaded on this phone, the receiving key of [device] restored from [backup] and [secret]. */
    fun restoreBackup(backup: File, secret: File, device: String) {
        click("Respaldo")
        click("Respaldo guardado"); pick(backup)
        click("Secreto guardado"); pick(secret)
        type("Equipo anterior del respaldo", device)
        click("Restaurar con autorización")
        waitForText("Claves antiguas temporales restauradas: $device")
    }

    /** Chooses the case's document, which reads its conformity signatures: an action pressed meanwhile would be dropped. */
    fun chooseDocument() {
        click("Documento 1")
        waitForText("Pendiente de firmas")
    }

    /** Every text on the screen, in reading order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    fun screenshot(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
