package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J19-J23: what the phone does with a published version once it is selected or opened. */
@RunWith(RobolectricTestRunner::class)
class OpenedVersionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val text = "Acuerdo de custodia compartida, cláusula primera."

    @Test
    fun theOpenedFileShowsItsPreviewAndClosingClearsIt() {
        val app = AppHarness(compose)
        directCaseOpened(app)
        assertTrue(app.shows("nota.txt"))
        assertTrue(app.shows("text/plain"))
        assertTrue(app.shows(text))
        app.pressIcon("Cerrar archivo y limpiar memoria")
        app.until { !app.shows(text) }
        assertFalse(app.shows("nota.txt"))
    }

    @Test
    fun theAuthorSignatureIsCheckedShownAndRemoved() {
        val app = AppHarness(compose)
        directCaseSelected(app)
        app.press("Firma")
        app.waitForText("Firma del autor")
        assertTrue(app.shows("EXP-1 · Documento 1 · v1"))
        assertTrue(app.shows("Crear carpeta de exportación"))
        app.pressIcon("Quitar firma")
        app.until { !app.shows("Firma del autor") }
    }

    /** The admin publishes nota.txt in a direct case with a client, then opens it on this phone ("Abrir"). */
    private fun directCaseOpened(app: AppHarness) {
        directCaseSelected(app)
        app.press("Abrir")
        app.waitForText("Archivo autenticado")
    }

    private fun directCaseSelected(app: AppHarness) {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Clienta", "client")
        val caseId = CaseParties.case(app.server, "EXP-1", client.personId, emptyList(), 1, "direct")
        publish(app, caseId, client, "nota.txt", text, "direct")
        app.click("Expedientes")
        app.waitForText("EXP-1")
        app.click("EXP-1")
        app.waitForText("Documento 1")
        app.chooseDocument()
    }

    /** Set-up: the admin's own controller publishes a file to the admin's and the client's devices. */
    private fun publish(app: AppHarness, caseId: String, client: CaseParty, name: String, content: String, mode: String) {
        val admin = CaseParties.admin()
        val me = admin.state.value
        runBlocking {
            admin.selectCase(caseId)
            admin.uploadFile(name, "text/plain", content.encodeToByteArray(),
                mapOf(me.personId to me.deviceId, client.personId to client.deviceId), null, mode)
        }
        check(admin.documents.value.documents.isNotEmpty()) { admin.documents.value.message }
    }
}
