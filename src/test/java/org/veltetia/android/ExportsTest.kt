/*
 * Covers what the app writes out of the phone: the author's signature, a decrypted copy and the
 * evidence package. It also covers the retry after a failed publish and cancelling the admin's own
 * opening request. Setup publishes `text` through the app's own admin controller.
 * `directCaseSelected` then selects that document in the UI. `signedInAdminWithFolder` picks the
 * export folder while the identity is locked, before unlocking, enrolling and signing in.
 */
package org.veltetia.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J19, J20, J23: what leaves the phone (signature, decrypted copy, evidence); J15's retry; J17's cancel. */
@RunWith(RobolectricTestRunner::class)
class ExportsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = AppHarness(compose)
    /**
     * Content of every published file, compared byte for byte with the decrypted copy.
     */
    private val text = "Acuerdo de custodia compartida, cláusula primera."

    @Test
    fun theAuthorSignatureIsExportedIntoANewFolderOfTheExportFolder() {
        val folder = signedInAdminWithFolder()
        val document = directCaseSelected()
        app.press("Firma")
        app.waitForText("Firma del autor")
        app.press(" Crear carpeta de exportación") // the label as the button writes it, after its icon
        // The export folder is named `firma-`, then the first 8 characters of the document id,
        // then `-v1` for version 1.
        val exported = File(folder, "firma-${document.take(8)}-v1")
        // Waits for the signature file to be non-empty, because the export completes after the
        // click returns.
        app.until { File(exported, "$document-v1.sdev.sig.json").length() > 0 }
        val envelope = File(exported, "$document-v1.sdev").readBytes()
        assertEquals("SDEV", envelope.copyOfRange(0, 4).decodeToString())
        assertTrue(File(exported, "$document-v1.sdev.sig.json").readText().contains(document))
    }

    @Test
    fun theOpenedFileIsExportedAsADecryptedCopy() {
        app.signedInAdmin()
        directCaseSelected()
        app.press("Abrir")
        app.waitForText("Archivo autenticado")
        app.click("Archivos")
        app.click("Destino de exportación")
        // The harness returns the file the picker hands to the app as the export target.
        val copy = app.pickNewDocument("copia.txt")
        app.press("Exportar copia descifrada")
        app.until { copy.length() > 0 }
        assertEquals(text, copy.readText())
    }

    @Test
    fun theEvidencePackageIsExportedIntoTheExportFolder() {
        val folder = signedInAdminWithFolder()
        val document = directCaseSelected()
        app.press("Abrir")
        app.waitForText("Archivo autenticado")
        traceKey().performClick() // the crypto trace on, where the export leaves its verification commands
        // Closes the trace panel so the export button beneath it can be pressed.
        compose.onNodeWithContentDescription("Cerrar").performClick()
        app.press("  Exportar paquete de evidencia")
        app.click("Exportar")
        val exported = File(folder, "evidencia-${document.take(8)}-v1")
        app.waitForText("Paquete de evidencia guardado")
        // Each exported file name is mapped to its bytes.
        val files = exported.listFiles()!!.associate { it.name to it.readBytes() }
        assertEquals("SDEV", files.getValue("envelope.sdev").copyOfRange(0, 4).decodeToString())
        // The salt must be exactly 64 lowercase hex characters and a newline.
        assertTrue(Regex("[0-9a-f]{64}\n").matches(files.getValue("salt.hex").decodeToString()))
        assertTrue(files.getValue("ca-chain.pem").decodeToString().contains("BEGIN X509 CRL"))
        // Every file must be non-empty, and each file other than evidence.json must be named
        // inside evidence.json.
        assertTrue(files.values.all { it.isNotEmpty() } && files.keys.all { it in files.getValue("evidence.json").decodeToString() || it == "evidence.json" })
        traceKey().performClick()
        app.click("Exportar evidencia")
        app.waitForText("openssl x509 -in ca-chain.pem")
        // Collects the signer and endorsement file names (32 hex characters) cited in the trace's
        // openssl lines; each must exist among the exported files.
        val named = app.texts().filter { "openssl" in it }.flatMap { Regex("(signer|endorsement)-[0-9a-f]{32}\\.\\w+").findAll(it).map { m -> m.value } }
        assertTrue(named.toString(), named.isNotEmpty() && files.keys.containsAll(named))
    }

    @Test
    fun aFailedPostIsPublishedWithPublicarSiguiente() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        CaseParties.case(app.server, "EXP-15", client.personId, emptyList(), 1, "joint")
        app.click("Expedientes")
        app.click("Archivos")
        app.click("Archivo para cifrar")
        app.pick(File(app.documents, "acta.txt").apply { writeText(text) })
        app.click("EXP-15")
        app.click("Publicar un archivo")
        // From here on the server refuses every POST whose path ends in /documents; the file was
        // already picked and the case already opened.
        app.server.refuse = { method, path -> method == "POST" && path.endsWith("/documents") }
        app.click("Cifrar y publicar")
        app.waitForText("Publicar siguiente")
        // The refused attempt left no version on the server.
        assertTrue(app.server.docs.versions.isEmpty())
        app.click("Publicar siguiente")
        app.waitForText("versión 1, publicado")
        assertEquals(1, app.server.docs.versions.size)
    }

    @Test
    fun myOwnOpeningRequestIsCancelled() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        // The third argument is the mode, null here; the case is created inline and its id is
        // passed as `caseId`.
        publish(client, CaseParties.case(app.server, "EXP-17", client.personId, emptyList(), 1, "joint"), null)
        app.click("Expedientes")
        app.click("EXP-17")
        app.waitForText("Documento 1")
        app.chooseDocument()
        app.press("Solicitar apertura")
        app.waitForText("Mi apertura en curso")
        app.pressIcon("Cancelar mi apertura")
        app.until { !app.shows("Mi apertura en curso") }
        client.act { listAccessRequests() }
        // The client, listing again, must see the request as "canceled".
        assertEquals("canceled", client.controller.documents.value.requests.single().state)
    }

    /** The person chooses the export folder on the locked screen ("elíjala antes de desbloquear"), then enrols and signs in. */
    private fun signedInAdminWithFolder(): File {
        // The folder must exist before it is picked.
        val folder = File(app.documents, "exportaciones").apply { mkdir() }
        app.createIdentity()
        app.clickIcon("Bloquear")
        app.click("Archivos")
        app.click("Carpeta de firmas y evidencia")
        app.pickFolder(folder)
        app.click("Desbloquear")
        app.answerPrompt()
        app.waitForText("Dar de alta")
        app.enrol()
        app.signIn()
        return folder
    }

    /** A client's direct case whose nota.txt the admin published; its document selected in Expedientes. Returns the document id. */
    private fun directCaseSelected(): String {
        val client = CaseParties.party(app.server, "Clienta", "client")
        // The mode is "direct", so the document opens on this device without a joint request.
        val document = publish(client, CaseParties.case(app.server, "EXP-1", client.personId, emptyList(), 1, "direct"), "direct")
        app.click("Expedientes")
        app.waitForText("EXP-1")
        app.click("EXP-1")
        app.waitForText("Documento 1")
        app.chooseDocument()
        return document
    }

    /** Set-up: the admin's own controller publishes nota.txt to the case, sealed to the admin's and the client's devices; returns the document id. */
    private fun publish(client: CaseParty, caseId: String, mode: String?): String {
        val admin = CaseParties.admin()
        val me = admin.state.value
        runBlocking {
            admin.selectCase(caseId)
            admin.uploadFile("nota.txt", "text/plain", text.encodeToByteArray(), mapOf(me.personId to me.deviceId, client.personId to client.deviceId), null, mode)
        }
        // `singleOrNull` fails with the controller's message unless exactly one document exists.
        return checkNotNull(admin.documents.value.documents.singleOrNull()) { admin.documents.value.message }.id
    }

    /**
     * Also requiring a state description tells the trace switch apart from other nodes with the
     * same content description.
     */
    private fun traceKey() = compose.onNode(hasContentDescription("Bitácora criptográfica") and SemanticsMatcher.keyIsDefined(SemanticsProperties.StateDescription))
}
