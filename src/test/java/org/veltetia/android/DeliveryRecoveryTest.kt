package org.veltetia.android

import android.content.ContextWrapper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.CaseDraft
import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState
import org.veltetia.core.SessionController
import org.veltetia.core.createCase
import org.veltetia.core.refreshCaseAdministration

/** J26-J27: deliveries between one person's devices, both ways, and the recovery of a lost phone on a new one. */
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
        // List(2) calls publish twice, so the destructuring gives two distinct document ids whose
        // shares name only the client's device and this phone.
        val (first, second) = List(2) { publish(client, case, phone) }
        val desktop = otherDevice()
        // The desktop is linked after publishing, so it holds no share yet and the request fails
        // with a not-a-recipient message.
        desktop.act { requestAccess(first, 1) }
        assertTrue(desktop.controller.documents.value.message, "no es destinatario" in desktop.controller.documents.value.message)

        app.click("Equipo")
        // The list read at sign-in may predate the desktop's approval.
        refresh("Equipos de la persona")
        app.waitForText("Destino: Portátil")
        // The origin label is taken from the admin's device list, so the click matches whatever
        // label this phone was given.
        app.click("Origen: ${CaseParties.admin().recovery.value.devices.single { it.id == phone }.label}")
        app.click("Destino: Portátil")
        app.click("Crear entrega de las partes activas")
        // Batch rows read as document id, version and share state; this one turns from eligible to
        // delivered below.
        app.waitForText("$first · v1 · eligible")
        val batch = CaseParties.admin().recovery.value.batch!!.id
        app.click("$first · v1 · eligible")
        app.click("Entregar parte al dispositivo destino")
        app.click("Confirmar entrega")
        app.waitForText("$first · v1 · delivered")

        // The desktop accepts the first share and closes the batch declaring the second lost.
        val items = CaseParties.admin().recovery.value.items.associate { it.documentId to it.id }
        desktop.act {
            // The desktop accepts the first item, then completes the batch naming the second item
            // as its lost set.
            loadDeliveryBatch(batch); selectDeliveryItem(items.getValue(first)); acceptSelected(batch, items.getValue(first))
            completeDeliveryBatch(setOf(items.getValue(second)), true)
        }
        // One batch holds at most 4096 shares: the server says more remain, so the phone continues.
        app.server.identity.batches.getValue(batch).hasMore = true
        // Reopening the batch makes the phone reread it, now with hasMore set, giving two items
        // and the with-losses state.
        app.type("ID de lote existente", batch)
        app.click("Abrir lote")
        app.waitForText("Lote $batch · complete_with_losses · 2 elementos")
        app.click("Completar recuperación local")
        // Completing local recovery starts a new batch, so the wait is for a batch id different
        // from the old one.
        app.until { CaseParties.admin().recovery.value.batch?.id.let { it != null && it != batch } }
        app.waitForText("· pending · 0 elementos")
        app.click("Cancelar lote no aceptado")
        app.click("Cancelar pendientes")
        app.waitForText("· canceled · 0 elementos")

        desktop.act { requestAccess(first, 1) }
        // The share accepted through the batch now lets the desktop open the document where it was
        // refused before.
        assertNotNull(desktop.controller.documents.value.message, desktop.controller.documents.value.opened)
    }

    @Test
    fun aShareThatTheDesktopDeliversIsAcceptedIntoThisPhonesOwnStoreWhichThenOpensTheDocument() {
        app.signedInAdmin()
        val client = CaseParties.party(app.server, "Carla Cliente", "client")
        val case = CaseParties.case(app.server, "EXP-26", client.personId, emptyList(), 1, "direct")
        val phone = CaseParties.admin().state.value.deviceId
        val desktop = otherDevice()
        // This time the document's shares name the desktop rather than this phone, so the phone
        // can read it only through delivery.
        val document = publish(client, case, desktop.deviceId)
        desktop.act { createDeliveryBatch(desktop.deviceId, phone) }
        val batch = desktop.controller.recovery.value.batch!!.id
        val item = desktop.controller.recovery.value.items.single().id
        // The desktop's batch runs from itself to this phone and holds a single item, which it
        // delivers at once.
        desktop.act { selectDeliveryItem(item); deliverSelected(batch, item, phone) }

        app.click("Equipo")
        app.type("ID de lote existente", batch)
        app.click("Abrir lote")
        app.click("$document · v1 · delivered")
        app.click("Verificar entrega entrante")
        app.click("Verificar y aceptar")
        app.waitForText("$document · v1 · accepted")
        val context = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>()
        // Acceptance stores the delivered share in the app's no-backup folder, under the item's id
        // with the sddl extension.
        assertTrue(File(context.noBackupFilesDir, "deliveries/$item.sddl").length() > 0)

        openDocument("EXP-26")
    }

    @Test
    fun aReplacementPhoneTakesTheLostPhonesShareClosesTheInventoryWholeIsCutOverAndOpensTheDocument() {
        // The admin acts from a desktop of its own, because this app's phone becomes the
        // replacement being recovered.
        val admin = adminDesktop()
        val lost = CaseParties.party(app.server, "Lucía Pérez", "client")
        // On the fresh server this is the only case, so single() returns its id and throws if
        // there were more.
        val case = runBlocking {
            admin.refreshCaseAdministration()
            admin.createCase(CaseDraft("EXP-27", lost.personId, listOf(app.server.admin.id), app.server.admin.id, 1, "direct"))
            admin.cases.value.cases.single().id
        }
        // Shares go to the lost phone and the admin's desktop, so the replacement has none until
        // recovery delivers one.
        val document = publish(lost, case, admin.state.value.deviceId)
        // Before the loss, Lucía backed up her phone's receiving key.
        val backup = File(app.documents, "recepcion.sdbk")
        val secret = File(app.documents, "secreto-respaldo.key")
        lost.act { createReceivingBackup { b, s -> backup.writeBytes(b); secret.writeBytes(BackupSecret.encode(s)) } }

        recoveringIdentity(lost.personId)
        app.click("Dar de alta")
        // After the form, the app's controller is the replacement phone's.
        val phone = appController
        app.until { phone.state.value.enrollmentState == "pending_approval" }
        // The admin reads devices, approves the candidate with its key hash and receiving key, and
        // authorizes recovery of the lost device; the grant's id is returned.
        val grant = runBlocking {
            admin.refreshDevices()
            admin.inspectEnrollment(phone.state.value.enrollmentId!!)
            val candidate = admin.recovery.value.candidate!!
            admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
            admin.authorizeRecovery(candidate.id, setOf(lost.deviceId), true)
            admin.recovery.value.authorization!!.id
        }
        // The list read earlier predates the approval, so it is refreshed until the enrolment
        // shows as in progress.
        refresh("Alta de este equipo")
        app.waitForText("En alta")
        app.signIn()
        // J25 (the new receiving key's backup, exported and rehearsed) is done through the phone's own core.
        runBlocking {
            // The backup pair exists only in memory: the callback stores copies, and those copies
            // are passed straight to verification.
            var pair: Pair<ByteArray, ByteArray>? = null
            phone.createReceivingBackup { backup, secret -> pair = backup.copyOf() to secret.copyOf() }
            phone.verifyReceivingBackup(pair!!.first, pair!!.second, true)
        }
        refresh("Equipos de la persona")
        app.waitForText("Origen: Teléfono de Lucía Pérez")

        // Input waits until the phone's controller is idle.
        app.until { !phone.state.value.busy }
        app.type("ID de recuperación autorizada", grant)
        app.click("Cargar recuperación")
        app.waitForText("Recuperación $grant: ready")
        app.click("Auditar lote indicado")
        app.waitForText("· pending · 1 elementos")

        // A batch from the disabled phone is refused; the stored request is retried, then discarded.
        app.click("Origen: Teléfono de Lucía Pérez")
        app.click("Destino: Teléfono nuevo")
        app.click("Crear entrega de las partes activas")
        // Creating a batch from the disabled phone fails and leaves a pending operation, with a
        // retry button and a pending notice.
        app.waitForText("Reintentar mutación pendiente")
        assertTrue(app.shows("Operación pendiente"))
        app.click("Reintentar mutación pendiente")
        app.until { !phone.state.value.busy }
        // Retrying fails again, so the mutation stays pending until discarded.
        assertTrue(phone.recovery.value.hasPendingMutation)
        app.click("Descartar reintento local")
        app.click("Descartar reintento")
        app.until { !app.shows("Reintentar mutación pendiente") }

        // Kept so the wait below can tell when restarting the inventory has made a new batch.
        val before = phone.recovery.value.batch!!.id
        app.click("Reiniciar inventario de partes")
        app.click("Reiniciar inventario")
        app.until { phone.recovery.value.batch?.id.let { it != null && it != before } && phone.recovery.value.items.isNotEmpty() }
        val batch = phone.recovery.value.batch!!.id
        // The lost phone's receiving key, restored from its backup, lets this phone deliver its share to itself.
        app.restoreBackup(backup, secret, lost.deviceId)
        app.click("$document · v1 · eligible")
        app.click("Entregar parte al dispositivo destino")
        app.click("Confirmar entrega")
        app.waitForText("$document · v1 · delivered")
        // The server checks the whole inventory: a share still on its way refuses the cut-over.
        cutOver()
        // The refusal surfaces as HTTP 409 and leaves another pending mutation, discarded next.
        app.waitForText("HTTP 409")
        app.click("Descartar reintento local")
        app.click("Descartar reintento")
        app.until { !app.shows("Reintentar mutación pendiente") }
        app.click("Verificar entrega entrante")
        app.click("Verificar y aceptar")
        // With the share accepted, nothing is in transit and the batch can close with an explicit
        // selection.
        app.waitForText("$document · v1 · accepted")
        app.click("Cerrar con selección explícita")
        app.click("Confirmar cierre")
        app.waitForText("Lote $batch · complete · 1 elementos")

        // The second cut-over succeeds and reports activation; the server's own record then
        // confirms the device is active.
        cutOver()
        app.waitForText("activation · succeeded · activated")
        app.click("Actualizar operación")
        app.until { !phone.state.value.busy }
        assertEquals("active", app.server.devices.getValue(phone.state.value.deviceId).state)
        // Active now, the phone signs in again for a session of its new scope.
        app.click("Cerrar sesión")
        app.signIn()
        openDocument("EXP-27")
    }

    /**
     * Review, then confirm; used twice, first when a share is still in transit and then after the
     * batch is closed.
     */
    private fun cutOver() {
        app.click("Revisar activación sin fases intermedias")
        app.click("Confirmar corte")
    }

    /** This phone opens the case's only document directly ("Abrir"). */
    private fun openDocument(code: String) {
        app.click("Expedientes")
        app.click(code)
        app.chooseDocument()
        app.click("Abrir")
        app.waitForText("Acta de la reunión")
    }

    /** [party] publishes a text file as a new document of [case], for itself and for the admin's [phone]; returns its id. */
    private fun publish(party: CaseParty, case: String, phone: String): String {
        // The recipient map names each person's device: the party's own and the admin's phone.
        party.act {
            listCases(); selectCase(case)
            uploadFile("acta.txt", "text/plain", "Acta de la reunión".encodeToByteArray(), mapOf(party.personId to party.deviceId, app.server.admin.id to phone), null, "direct")
        }
        val view = party.controller.documents.value
        // A message without "publicado" means the upload failed, and the check throws with that
        // message.
        check("publicado" in view.message) { view.message }
        // The newest document is last, so its id is the one just published.
        return view.documents.last().id
    }

    /** The admin's desktop, linked after the documents were published, approved from this phone, signed in. */
    private fun otherDevice(): CaseParty {
        // A copy of the app's own profile, so the desktop belongs to the same person but gets a
        // new random device id, desktop class and link purpose.
        val config = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.config.value!!.copy(
            deviceId = Encoding.hex(ByteArray(16).also(SecureRandom()::nextBytes)),
            deviceClass = "desktop", label = "Portátil", enrollmentPurpose = "link",
        )
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), config.signatureScheme)
        // The desktop's own delivery store: the app's, in a folder of its own.
        val folder = Files.createTempDirectory("desktop").toFile()
        // Overriding the no-backup folder gives the desktop's AndroidDeliveryStore a temporary
        // directory, so its files stay apart from the app's deliveries folder.
        val context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) { override fun getNoBackupFilesDir() = folder }
        val other = CaseParty(config.personId, SessionController(config, handle, PublicClientState(), {}, deliveryStore = AndroidDeliveryStore(context)))
        val admin = CaseParties.admin()
        other.act { enroll() }
        runBlocking {
            // The app's controller, as admin, inspects and approves the desktop's enrolment before
            // the desktop refreshes and signs in.
            admin.inspectEnrollment(other.controller.state.value.enrollmentId!!)
            val candidate = admin.recovery.value.candidate!!
            admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
        }
        other.act { refreshEnrollment() }
        other.act { login() }
        check(other.controller.state.value.authenticated) { other.controller.state.value.message }
        return other
    }

    /** The admin's desktop: the seeded admin's first device (approved by the bootstrap), signed in. */
    private fun adminDesktop(): SessionController {
        val server = app.server
        // Positional ProfileConfig for the seeded admin, with a fresh device id; the seeded
        // admin's first device needs no approval from another device.
        val config = ProfileConfig(server.url, server.url, Encoding.base64(server.ca.rootDer), server.serviceId, server.admin.id,
            Encoding.hex(ByteArray(16).also(SecureRandom()::nextBytes)), "desktop", "Escritorio de Administración")
        val handle = NativeBridge.identityGenerateProfile(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), 1)
        val admin = SessionController(config, handle, PublicClientState(), {})
        // One refresh after enrolment is expected to show the device active; if sign-in then
        // fails, the check throws with the controller's message.
        runBlocking { admin.enroll(); admin.refreshEnrollment(); admin.login() }
        check(admin.state.value.authenticated) { admin.state.value.message }
        return admin
    }

    /** J05: a new phone with no invitation: the profile form for [person], purpose "Recuperar". */
    private fun recoveringIdentity(person: String) {
        app.launch()
        app.click("Sin invitación")
        listOf(
            "Dirección HTTPS de la API" to app.server.url, "Dirección HTTPS de la CA" to app.server.url,
            "Raíz de confianza (DER base64url)" to Encoding.base64(app.server.ca.rootDer),
            "Identificador del servicio" to app.server.serviceId, "Identificador de persona" to person,
        ).forEach { (label, value) -> compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value) }
        compose.onNode(hasSetTextAction() and hasText("Nombre del dispositivo")).performTextReplacement("Teléfono nuevo")
        app.click("ECDSA secp256k1")
        app.click("Recuperar")
        app.confirm("Recuperar")
        app.answerPrompt()
        app.waitForText("Dar de alta")
    }

    /** The refresh button beside the section title [title]. */
    private fun refresh(title: String) {
        // The refresh icon is a clickable with neither text nor content description, which tells
        // it apart from labelled buttons in the same row.
        val button = beside(title, hasClickAction() and SemanticsMatcher("unlabelled") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config })
        app.act({ compose.onNode(button) }) { performClick() }
    }

    /** The node, while enabled, that [matcher] finds on the line of the text [text] (both in one column, so siblings). */
    private fun beside(text: String, matcher: SemanticsMatcher): SemanticsMatcher {
        // A node's line is its vertical centre in root coordinates.
        fun SemanticsNode.line() = positionInRoot.y + size.height / 2
        // The title is fetched anew on every call, so the distance follows the layout as it
        // changes.
        val distance = { node: SemanticsNode -> abs(node.line() - compose.onNode(hasText(text)).fetchSemanticsNode().line()) }
        // Candidates are enabled siblings of the title whose centre lies within 40 of the title's
        // centre.
        val nodes = { compose.onAllNodes(matcher and isEnabled() and hasAnySibling(hasText(text))).fetchSemanticsNodes().filter { distance(it) < 40 } }
        app.until { nodes().isNotEmpty() }
        // The nearest candidate wins; matching by its semantics id keeps later lookups on that
        // node while still requiring it enabled.
        val id = nodes().minBy(distance).id
        return SemanticsMatcher("node $id") { it.id == id } and isEnabled()
    }

    private val appController: SessionController
        get() = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.controller.value!!
}
