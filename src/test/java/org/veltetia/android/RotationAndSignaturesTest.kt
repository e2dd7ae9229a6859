package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.IOException
import java.net.CookieHandler
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.signOpenedVersion

/** J21-J22: rotating a document's shares, and the conformity signatures of an opened version. */
@RunWith(RobolectricTestRunner::class)
class RotationAndSignaturesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = AppHarness(compose)

    @Test
    fun rotarOpensTheVersionForRotationAndPublishesTheNextVersionToTheChosenDevices() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        val case = CaseParties.case(app.server, "EXP-21", client.personId, emptyList(), 1, "joint")
        val document = publishAsAdmin(case, client, "joint")
        openCaseDocument("EXP-21")
        app.click("Rotar")
        app.waitForText("Mi apertura en curso")
        idle()
        app.click("Autorizar...")
        app.click("Confirmar autorización")
        idle()
        val request = client.requests().single()
        client.act { inspectRequest(request.id); contribute(request.requesterDeviceId, request.id) }
        app.clickIcon("Actualizar mi apertura")
        idle()
        app.click("Abrir aquí")
        app.waitForText("Archivo autenticado para rotación")
        app.click("Revisar rotación")
        app.click("Confirmar rotación")
        app.waitForText("Versión 2")
        val version = checkNotNull(app.server.docs.versions[document to 2L])
        assertEquals(setOf(CaseParties.admin().state.value.deviceId, client.deviceId), version.recipients.map { it.device }.toSet())
        assertEquals("superseded", app.server.docs.versions.getValue(document to 1L).state)
    }

    @Test
    fun theOpenedVersionIsSignedHereResentAfterALostConnectionAndThePollShowsTheClientsSignature() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        val case = CaseParties.case(app.server, "EXP-22", client.personId, emptyList(), 1, "direct")
        val document = publishAsClient(case, client)
        openCaseDocument("EXP-22")
        app.click("Abrir")
        app.waitForText("Exportar copia descifrada")
        app.waitForText("Pendiente de firmas 0/2")
        app.click("Firmar conformidad")
        dropSignatureUploads()
        app.click("Firmar con este equipo")
        app.waitForText("Firmas por enviar: 1")
        CookieHandler.setDefault(null)
        idle()
        app.clickIcon("Enviar firmas pendientes")
        app.waitForText("Firmas de conformidad pendientes enviadas.")
        assertTrue(!app.shows("Firmas por enviar"))
        client.act { requestAccess(document, 1); signOpenedVersion() }
        app.poll(6)
        app.waitForText("Firmado por ambas partes")
        assertTrue(app.texts().contains("2/2"))
        assertEquals(2, app.texts().count { it == "Verificada" })
        // Closed here, the version is no longer opened on this phone; the client's certificate is revoked since she signed.
        app.server.revokeDevice(app.server.devices.getValue(client.deviceId), "retired")
        app.clickIcon("Cerrar archivo y limpiar memoria")
        // The opened version's selection is dropped, and the version is chosen again to read its signatures.
        app.click("Documento 1")
        app.click("Documento 1")
        app.waitForText("certificado del cliente revocado")
        assertTrue(app.texts().toString(), app.shows("Firmado por ambas partes; verificado en este dispositivo."))
    }

    @Test
    fun theAuthorsSignatureComparesWithTheAuthorsDirectOpening() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        val case = CaseParties.case(app.server, "EXP-22", client.personId, emptyList(), 1, "direct")
        publishAsAdmin(case, client, "direct")
        openCaseDocument("EXP-22")
        app.click("Abrir")
        // Until the signatures are checked against this opening (a comparison made, or a problem).
        app.until { CaseParties.admin().documents.value.endorsement?.let { it.problem != null || it.signers.any { s -> s.matchesLocal == true } } == true }
        assertTrue(app.texts().toString(), app.shows("Pendiente de firmas 1/2") && app.shows("Verificada") && !app.shows("No se pudo comparar"))
    }

    /** The network fails every conformity signature sent (PUT …/endorsements/{person}) until the default is reset. */
    private fun dropSignatureUploads() = CookieHandler.setDefault(object : CookieHandler() {
        override fun get(uri: URI, headers: Map<String, List<String>>): Map<String, List<String>> =
            if ("/endorsements/" in uri.path) throw IOException("Sin conexión") else emptyMap()

        override fun put(uri: URI, headers: Map<String, List<String>>) = Unit
    })

    @After
    fun network() = CookieHandler.setDefault(null)

    /** Set-up: the admin's own controller publishes a text file to the admin's and the client's devices; returns its id. */
    private fun publishAsAdmin(case: String, client: CaseParty, mode: String): String {
        val admin = CaseParties.admin()
        val me = admin.state.value
        runBlocking {
            admin.selectCase(case)
            admin.uploadFile("acta.txt", "text/plain", "Acta de la reunión".encodeToByteArray(),
                mapOf(me.personId to me.deviceId, client.personId to client.deviceId), null, mode)
        }
        return admin.documents.value.documents.lastOrNull()?.id ?: error(admin.documents.value.message)
    }

    /** Set-up: the client publishes a text file to her and the admin's devices in a direct case; returns its id. */
    private fun publishAsClient(case: String, client: CaseParty): String {
        val admin = CaseParties.admin().state.value
        client.act {
            listCases(); selectCase(case)
            uploadFile("acta.txt", "text/plain", "Acta de la reunión".encodeToByteArray(),
                mapOf(client.personId to client.deviceId, admin.personId to admin.deviceId), null, "direct")
        }
        return client.controller.documents.value.documents.lastOrNull()?.id ?: error(client.controller.documents.value.message)
    }

    private fun CaseParty.requests() = run { act { listAccessRequests() }; controller.documents.value.requests }

    private fun openCaseDocument(code: String) {
        app.click("Expedientes")
        app.waitForText(code)
        idle()
        app.click(code)
        // The case is already selected by the set-up; its reload would drop a document chosen meanwhile.
        idle()
        app.waitForText("Documento 1")
        app.click("Documento 1")
        // Choosing it reads its conformity signatures; an action pressed meanwhile would be dropped.
        app.waitForText("Firmas · $code")
        idle()
    }

    /** Until the app's controller has finished what it was doing. */
    private fun idle() = app.until { !CaseParties.admin().state.value.busy }
}
