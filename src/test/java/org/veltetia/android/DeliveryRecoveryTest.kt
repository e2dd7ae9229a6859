package org.veltetia.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.DurableDeliveryStore
import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController

/** J26-J27: deliveries between one person's devices, and the recovery of a lost phone on a new one. */
@RunWith(RobolectricTestRunner::class)
class DeliveryRecoveryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = AppHarness(compose)

    @Test
    fun sharesOfThisPhoneAreDeliveredToTheSamePersonsDesktopWhichThenOpensTheDocument() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        val case = CaseParties.case(app.server, "EXP-26", client.personId, emptyList(), 1, "direct")
        val phone = CaseParties.admin().state.value.deviceId
        val (first, second) = List(2) { publish(client, case, phone) }
        val desktop = otherDevice()
        desktop.act { requestAccess(first, 1) }
        assertTrue(desktop.controller.documents.value.message, "no es destinatario" in desktop.controller.documents.value.message)

        app.click("Equipo")
        app.waitForText("Destino: Portátil")
        app.click("Origen: ${CaseParties.admin().recovery.value.devices.single { it.id == phone }.label}")
        app.click("Destino: Portátil")
        app.click("Crear entrega de las partes activas")
        app.waitForText("$first · v1 · eligible")
        val batch = CaseParties.admin().recovery.value.batch!!.id
        app.click("$first · v1 · eligible")
        app.click("Entregar parte al dispositivo destino")
        app.click("Confirmar entrega")
        app.waitForText("$first · v1 · delivered")

        // The desktop accepts the first share and closes the batch declaring the second lost.
        val items = CaseParties.admin().recovery.value.items.associate { it.documentId to it.id }
        desktop.act {
            loadDeliveryBatch(batch); selectDeliveryItem(items.getValue(first)); acceptSelected(batch, items.getValue(first))
            completeDeliveryBatch(setOf(items.getValue(second)), true)
        }
        // One batch holds at most 4096 shares: the server says more remain, so the phone continues.
        app.server.identity.batches.getValue(batch).hasMore = true
        compose.onNode(hasSetTextAction() and hasText("ID de lote existente")).performTextInput(batch)
        app.click("Abrir lote")
        app.waitForText("Lote $batch · complete_with_losses · 2 elementos")
        app.click("Completar recuperación local")
        app.until { CaseParties.admin().recovery.value.batch?.id.let { it != null && it != batch } }
        app.waitForText("· pending · 0 elementos")
        app.click("Cancelar lote no aceptado")
        app.click("Cancelar pendientes")
        app.waitForText("· canceled · 0 elementos")

        desktop.act { requestAccess(first, 1) }
        assertNotNull(desktop.controller.documents.value.message, desktop.controller.documents.value.opened)
    }

    /** [party] publishes a text file as a new document of [case], for itself and for the admin's [phone]; returns its id. */
    private fun publish(party: CaseParty, case: String, phone: String): String {
        party.act {
            listCases(); selectCase(case)
            uploadFile("acta.txt", "text/plain", "Acta de la reunión".encodeToByteArray(), mapOf(party.personId to party.deviceId, app.server.admin.id to phone), null, "direct")
        }
        val view = party.controller.documents.value
        check("publicado" in view.message) { view.message }
        return view.documents.last().id
    }

    /** The admin's desktop, linked after the documents were published, approved from this phone, signed in. */
    private fun otherDevice(): CaseParty {
        val config = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.config.value!!.copy(
            deviceId = Encoding.hex(ByteArray(16).also(SecureRandom()::nextBytes)),
            deviceClass = "desktop", label = "Portátil", enrollmentPurpose = "link",
        )
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), config.signatureScheme)
        val other = CaseParty(config.personId, SessionController(config, handle, PublicClientState(), {}, deliveryStore = MemoryDeliveryStore()))
        val admin = CaseParties.admin()
        other.act { enroll() }
        runBlocking {
            admin.inspectEnrollment(other.controller.state.value.enrollmentId!!)
            val candidate = admin.recovery.value.candidate!!
            admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
        }
        other.act { refreshEnrollment() }
        other.act { login() }
        check(other.controller.state.value.authenticated) { other.controller.state.value.message }
        return other
    }

    /** A desktop's durable delivery records, kept in memory. */
    private class MemoryDeliveryStore : DurableDeliveryStore {
        private val records = mutableMapOf<String, ByteArray>()
        override fun put(itemId: String, record: ByteArray) { records[itemId] = record.copyOf() }
        override fun read(itemId: String): ByteArray? = records[itemId]?.copyOf()
    }
}
