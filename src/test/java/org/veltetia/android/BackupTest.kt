package org.veltetia.android

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.Encoding
import org.veltetia.core.SessionController

/** J25: the receiving-key backup, from the Equipo screen against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theReceivingKeyIsExportedToTwoFilesAndTheRehearsalVerifiesThem() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        app.click("Equipo")
        app.waitForText("Respaldo pendiente")
        app.click("Respaldo")
        // Each destination button opens a picker, and the File handed back is where the export
        // writes, so its length can be polled below.
        app.click("Destino del respaldo"); val backup = app.pickNewDocument()
        app.click("Destino del secreto"); val secret = app.pickNewDocument()
        app.click("Exportar un destino y el otro secreto")
        // The export does not finish within the click, so the test polls until both files reach
        // their exact expected sizes, which a partly written file does not match.
        app.until { backup.length() == 162L && secret.length() == 65L }
        // The saved-file confirmations are given the same two files, so the rehearsal reads
        // exactly what was exported.
        app.click("Respaldo guardado"); app.pick(backup)
        app.click("Secreto guardado"); app.pick(secret)
        app.click("Custodia externa y separada")
        app.click("Ensayo de recuperación")
        app.waitForText("Respaldo verificado")
    }

    /**
     * Lucía lost her phone, whose receiving key she had backed up; on her new phone (this app,
     * enrolled to recover) the admin's grant names the lost phone, and the backup restores its key.
     */
    @Test
    fun aLiveGrantLetsTheReplacementRestoreTheLostPhonesKeyAndForgetIt() {
        val app = AppHarness(compose)
        val admin = CaseParties.adminDevice(app.server)
        val lost = CaseParties.party(app.server, "Lucía Pérez", "client")
        val backup = File(app.documents, "recepcion.sdbk")
        val secret = File(app.documents, "secreto-respaldo.key")
        // The old device's own controller makes the backup, storing the raw backup bytes and the
        // secret encoded by BackupSecret, in the same form the restore step later reads.
        lost.act { createReceivingBackup { b, s -> backup.writeBytes(b); secret.writeBytes(BackupSecret.encode(s)) } }

        recoveringPhone(app, lost.personId)
        // Set by recoveringPhone's final wait; the !! throws if enrolment was never requested.
        val enrollment = appController.state.value.enrollmentId!!
        runBlocking {
            // The admin inspects the candidate and approves it with its signing-key hash and
            // receiving key. It inspects again so its state reflects the approval, then authorizes
            // recovery naming only the lost device.
            admin.inspectEnrollment(enrollment)
            val candidate = admin.recovery.value.candidate!!
            admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
            admin.inspectEnrollment(enrollment)
            admin.authorizeRecovery(enrollment, setOf(lost.deviceId), true)
        }
        // On failure, the admin's recovery message becomes the exception text.
        val grant = checkNotNull(admin.recovery.value.authorization) { admin.recovery.value.message }.id
        app.until {
            // Refresh is pressed only while the controller is idle, so no refresh starts over one
            // still running; polling ends once the enrolment reaches provisioning.
            if (!appController.state.value.busy) refreshEnrolment(app)
            appController.state.value.enrollmentState == "provisioning"
        }
        app.signIn()

        app.type("ID de recuperación autorizada", grant)
        app.click("Cargar recuperación")
        app.waitForText("Recuperación $grant")
        app.restoreBackup(backup, secret, lost.deviceId)
        app.click("Eliminar claves antiguas restauradas")
        // The label's disappearance is what shows the restored old keys were deleted.
        app.until { !app.shows("Claves antiguas temporales restauradas") }
    }


    /** J05 with the purpose "Recuperar": the person's new phone, its identity made from the form and its enrolment requested. */
    private fun recoveringPhone(app: AppHarness, personId: String) {
        // Each field is scrolled into view before text goes in, since the form extends beyond the
        // screen.
        fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).apply { performScrollTo() }
        app.launch()
        app.click("Sin invitación")
        field("Dirección HTTPS de la API").performTextInput(app.server.url)
        field("Dirección HTTPS de la CA").performTextInput(app.server.url)
        field("Raíz de confianza (DER base64url)").performTextInput(Encoding.base64(app.server.ca.rootDer))
        field("Identificador del servicio").performTextInput(app.server.serviceId)
        field("Identificador de persona").performTextInput(personId)
        // Replaced rather than typed, so any text already in the field is overwritten.
        field("Nombre del dispositivo").performTextReplacement("Teléfono nuevo de Lucía")
        app.click("ECDSA secp256k1")
        app.click("Recuperar")
        app.confirm("Recuperar")
        app.answerPrompt()
        app.click("Dar de alta")
        app.until { appController.state.value.enrollmentId != null }
    }

    /** The refresh button beside "Alta de este equipo" (the first clickable of its row). */
    private fun refreshEnrolment(app: AppHarness) =
        app.act({ compose.onAllNodes(hasClickAction() and isEnabled() and hasAnySibling(hasText("Alta de este equipo"))).onFirst() }) { performClick() }

    /**
     * Read on every use because the app creates its controller only after launch; the !! throws if
     * none exists yet.
     */
    private val appController: SessionController
        get() = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>().sessions.controller.value!!
}
