package org.veltetia.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickersAndScannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * J02: the code scanned with the camera fills the field, shortened, and is taken as valid. The
     * CA is out of reach, so the check (J03) fails and the field stays on the screen to be read.
     */
    @Test
    fun aScannedInvitationCodeIsShownShortenedAndValid() {
        val app = AppHarness(compose)
        val link = app.server.invitationLink
        app.server.stop()
        app.launch()
        app.waitForText("Código de invitación")
        app.clickIcon("Escanear código QR")
        app.scan(app.qrPicture(link))
        app.waitForText("Reintentar")
        val screen = app.texts()
        assertTrue(screen.toString(), InvitationEntry.abbreviate(link) in screen)
        assertTrue(screen.toString(), "Invitación válida · Administración" in screen)
    }

    /** J09: files chosen on the locked screen are marked chosen and serve their jobs after unlocking. */
    @Test
    fun filesPickedBeforeUnlockingAreChosenAndReadable() {
        val app = AppHarness(compose)
        app.createIdentity()
        app.clickIcon("Bloquear")
        app.waitForText("Desbloquear")
        val source = File(app.documents, "escrito.txt").apply { writeText("Escrito de demanda") }
        val folder = File(app.documents, "evidencia").apply { mkdir() }
        val backup = ByteArray(162) { it.toByte() }
        val secret = ByteArray(32) { (it * 7).toByte() }
        val backupIn = File(app.documents, "recepcion.sdbk").apply { writeBytes(backup) }
        val secretIn = File(app.documents, "secreto-respaldo.key").apply { writeBytes(BackupSecret.encode(secret)) }

        app.click("Archivos")
        app.click("Archivo para cifrar"); app.pick(source)
        app.click("Destino de exportación"); val destination = app.pickNewDocument()
        app.click("Carpeta de firmas y evidencia"); app.pickFolder(folder)
        app.click("Respaldo")
        app.click("Destino del respaldo"); val backupOut = app.pickNewDocument("nuevo.sdbk")
        app.click("Destino del secreto"); val secretOut = app.pickNewDocument("nuevo.key")
        app.click("Respaldo guardado"); app.pick(backupIn)
        app.click("Secreto guardado"); app.pick(secretIn)
        app.click("Segundo respaldo"); app.pick(backupIn)
        app.click("Segundo secreto"); app.pick(secretIn)
        for (label in listOf(
            "Archivo para cifrar", "Destino de exportación", "Carpeta de firmas y evidencia", "Destino del respaldo",
            "Destino del secreto", "Respaldo guardado", "Secreto guardado", "Segundo respaldo", "Segundo secreto",
        )) {
            assertTrue(label, compose.onAllNodes(hasText(label) and hasContentDescription("Elegido")).fetchSemanticsNodes().size == 1)
        }

        app.click("Desbloquear")
        app.answerPrompt()
        app.waitForText("Dar de alta")
        val application = ApplicationProvider.getApplicationContext<SecureDocumentsApplication>()
        val files = application.documentFiles
        files.readSource().use {
            assertEquals("escrito.txt", it.name)
            assertArrayEquals(source.readBytes(), it.bytes)
        }
        files.export(files.exportTicket(), byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), destination.readBytes())
        files.writeFolder(files.exportTicket(), "firmas", mapOf("acta.txt" to "firmado".toByteArray()))
        assertEquals("firmado", File(folder, "firmas/acta.txt").readText())
        for (second in listOf(false, true)) {
            application.backupFiles.read(second).use {
                assertArrayEquals(backup, it.backup)
                assertArrayEquals(secret, it.secret)
            }
        }
        application.backupFiles.export(backup, secret)
        assertArrayEquals(backup, backupOut.readBytes())
        assertArrayEquals(BackupSecret.encode(secret), secretOut.readBytes())
    }
}
