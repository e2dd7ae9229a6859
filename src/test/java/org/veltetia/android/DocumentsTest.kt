/*
 * Drives the case and document screens in the UI as the admin while a client party acts directly
 * through its own controller against `app.server`. The tests cover the inbox badge, the poll
 * refreshing a selected case, sealing a picked file, opening a direct case, the admin's own joint
 * opening, and authorising or declining the client's request. `jointCase` signs in, creates the
 * client and a joint case with threshold 1, and publishes the client's first document. `idle`
 * waits on the admin controller's `busy` flag between UI steps.
 */
package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13-J18: the inbox, the cases and their documents, publishing, opening, and the joint requests. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = AppHarness(compose)

    @Test
    fun theInboxListsAnotherPersonsRequestWithTheBadgeAndOpensItInExpedientes() {
        val (client, document) = jointCase("EXP-13")
        // The client's request reaches the server only; the admin's screen learns of it through
        // the poll below.
        client.act { requestAccess(document, 1) }
        // 21 seconds is one beyond the 20-second poll period, so the poll has run at least once.
        app.poll(21)
        app.waitForText("Carla Cliente")
        // The inbox badge is its own text node holding the count of pending requests, here 1.
        assertTrue(app.texts().contains("1"))
        app.click("Carla Cliente")
        app.waitForText("Autorizar...")
        assertTrue(app.shows("Rechazar..."))
    }

    @Test
    fun aCaseIsSelectedWithItsHeaderAndDocumentsKeptFreshByThePoll() {
        val (client, document) = jointCase("EXP-14")
        app.click("Expedientes")
        app.waitForText("EXP-14")
        // Waits for the controller to finish loading the case list before the case is selected.
        idle()
        app.click("EXP-14")
        app.waitForText("Cliente + 1 de 1 abogados")
        app.waitForText("Documento 1")
        assertTrue(app.shows("Carla Cliente"))
        assertTrue(app.shows("Versión 1"))
        // `case` is null here, so the client's controller publishes the next version of the same
        // document in the case it already selected.
        publish(client, document)
        app.poll(21)
        app.waitForText("Versión 2")
    }

    @Test
    fun aPickedFileIsSealedAndPublishedAndAnotherFormatIsRefused() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        CaseParties.case(app.server, "EXP-15", client.personId, emptyList(), 1, "joint")
        app.click("Expedientes")
        // The unaccepted file is picked before the case is opened; publishing it must fail before
        // a text file is picked and published with the same button.
        pick("programa.exe", byteArrayOf(0x4d, 0x5a, 0, 0))
        app.click("EXP-15")
        app.waitForText("Publicar un archivo")
        app.click("Publicar un archivo")
        app.waitForText("Archivo elegido")
        app.click("Cifrar y publicar")
        app.waitForText("No se pudo leer el archivo")
        pick("acta.txt", "Acta de la reunión".encodeToByteArray())
        app.click("Cifrar y publicar")
        app.waitForText("versión 1, publicado")
        app.waitForText("Documento 1")
        // `single()` also proves that the refused attempt stored no version. The recipients must
        // be exactly the admin's device and the client's device.
        val version = app.server.docs.versions.values.single()
        assertEquals(setOf(CaseParties.admin().state.value.deviceId, client.deviceId), version.recipients.map { it.device }.toSet())
    }

    @Test
    fun abrirOnADirectCaseDecryptsOnThisDevice() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        val case = CaseParties.case(app.server, "EXP-16", client.personId, emptyList(), 1, "direct")
        // Document is null, so a new document is created in the direct case.
        publish(client, null, case, "direct")
        app.click("Expedientes")
        app.click("EXP-16")
        app.waitForText("Documento 1")
        app.chooseDocument()
        app.click("Abrir")
        app.waitForText("Acta de la reunión")
        assertTrue(app.shows("acta.txt"))
    }

    @Test
    fun myJointOpeningIsFollowedAndFinishedOnceTheClientContributed() {
        val (client, _) = jointCase("EXP-17")
        openCaseDocument("EXP-17")
        app.click("Solicitar apertura")
        app.waitForText("Mi apertura en curso")
        idle()
        app.click("Autorizar...")
        app.click("Confirmar autorización")
        idle()
        // Exactly one request exists, and it must be the one the admin made from this screen.
        val request = client.requests().single()
        assertEquals(app.server.admin.id, request.requesterPersonId)
        // The client inspects the request, then contributes toward the requester's device, which
        // completes the threshold of 1.
        client.act { inspectRequest(request.id); contribute(request.requesterDeviceId, request.id) }
        app.clickIcon("Actualizar mi apertura")
        idle()
        app.click("Abrir aquí")
        app.waitForText("Acta de la reunión")
        assertEquals("completed", client.requests().single().state)
    }

    @Test
    fun anotherPersonsRequestIsAuthorizedAndTheyOpenIt() {
        val (client, document) = jointCase("EXP-18")
        client.act { requestAccess(document, 1) }
        app.poll(21)
        app.waitForText("Carla Cliente")
        app.click("Carla Cliente")
        app.waitForText("Autorizar...")
        app.click("Autorizar...")
        app.click("Confirmar autorización")
        // `requests()` lists again on every check, so this waits until the server records the
        // admin's "contributed" decision.
        app.until { client.requests().single().decisions.any { it.personId == app.server.admin.id && it.decision == "contributed" } }
        // The client contributes to her own device before opening. The assertion prints the
        // controller's message when nothing was opened.
        client.act { contribute(client.deviceId, client.requests().single().id); openDocument() }
        assertTrue(client.controller.documents.value.message, client.controller.documents.value.opened != null)
    }

    @Test
    fun anotherPersonsRequestIsDeclined() {
        val (client, document) = jointCase("EXP-18")
        client.act { requestAccess(document, 1) }
        app.poll(21)
        app.waitForText("Carla Cliente")
        app.click("Carla Cliente")
        app.waitForText("Rechazar...")
        app.click("Rechazar...")
        app.waitForText("El rechazo es definitivo")
        app.click("Confirmar rechazo")
        // Declining is confirmed only through the decision stored on the request the client sees.
        app.until { client.requests().single().decisions.any { it.personId == app.server.admin.id && it.decision == "declined" } }
    }

    /** The admin signed in here; a client on her own phone; a joint case (client + the admin, threshold 1) holding her document. */
    private fun jointCase(code: String): Pair<CaseParty, String> {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        // Empty list and 1 give a joint case with no further lawyers and a threshold of 1.
        val case = CaseParties.case(app.server, code, client.personId, emptyList(), 1, "joint")
        return client to publish(client, null, case, null)
    }

    /** [party] publishes a text file to the case (a new document, or the next version of [document]); returns its id. */
    private fun publish(party: CaseParty, document: String?, case: String? = null, mode: String? = null): String {
        // The admin's device id is read from the app's controller, so the document is also sealed
        // to this phone.
        val admin = CaseParties.admin().state.value.deviceId
        party.act {
            // When no case is given, listing and selecting are skipped and the party's earlier
            // selection is used.
            case?.let { listCases(); selectCase(it) }
            // Recipients map each person id to one device: the party's own and the admin's. A null
            // `document` starts a new document; otherwise the upload adds the next version.
            uploadFile("acta.txt", "text/plain", "Acta de la reunión".encodeToByteArray(), mapOf(party.personId to party.deviceId, app.server.admin.id to admin), document, mode)
        }
        val view = party.controller.documents.value
        // Success is recognised by "publicado" in the controller's message; a failure reports that
        // message.
        check("publicado" in view.message) { view.message }
        // The last document in the party's list is taken as the one just published.
        return view.documents.last().id
    }

    /**
     * Lists first, so each call returns the requests as the server holds them now.
     */
    private fun CaseParty.requests() = run { act { listAccessRequests() }; controller.documents.value.requests }

    private fun openCaseDocument(code: String) {
        app.click("Expedientes")
        app.waitForText(code)
        idle()
        app.click(code)
        app.waitForText("Documento 1")
        app.chooseDocument()
        idle()
    }

    /** Until the app's controller has finished what it was doing. */
    private fun idle() = app.until { !CaseParties.admin().state.value.busy }

    /** The person picks [name] in the system's document picker ("Archivos" › "Archivo para cifrar"). */
    private fun pick(name: String, bytes: ByteArray) {
        // "Archivos" is clicked only when the picker entry is not already shown.
        if (!app.shows("Archivo para cifrar")) app.click("Archivos")
        app.click("Archivo para cifrar")
        // The bytes are written under the harness's documents folder before the file is handed to
        // the picker.
        app.pick(File(app.documents, name).apply { writeBytes(bytes) })
    }
}
