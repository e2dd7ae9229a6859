package org.veltetia.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        app.click("Destino del respaldo"); val backup = app.pickNewDocument()
        app.click("Destino del secreto"); val secret = app.pickNewDocument()
        app.click("Exportar un destino y el otro secreto")
        app.until { backup.length() == 162L && secret.length() == 65L }
        app.click("Respaldo guardado"); app.pick(backup)
        app.click("Secreto guardado"); app.pick(secret)
        app.click("Custodia externa y separada")
        app.click("Ensayo de recuperación")
        app.waitForText("Respaldo verificado")
    }
}
