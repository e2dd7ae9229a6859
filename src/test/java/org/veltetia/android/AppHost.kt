package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Robolectric, as Android, creates MainActivity from the manifest, with the
 * API/CA stand-in running on localhost (-Dsdoc.port, default a free one). The first admin's
 * invitation link (-Dsdoc.link, or the one the stand-in prints) arrives as a VIEW intent; the app
 * runs for -Dsdoc.seconds (default 20) or until the invitation is confirmed, then the texts on the
 * screen are printed and the screen is saved as a PNG (-Dsdoc.screen, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = AppHarness(compose, System.getProperty("sdoc.port")?.toIntOrNull() ?: 0)
        println("API y CA: ${app.server.url}/api/v1")
        println("Invitación del primer administrador: ${app.server.invitationLink}")
        val link = System.getProperty("sdoc.link")?.takeIf { it.isNotBlank() } ?: app.server.invitationLink
        app.launch(link)
        runCatching { app.waitForText("Crear identidad y emparejar", System.getProperty("sdoc.seconds")?.toLongOrNull() ?: 20) }
        println("--- Pantalla ---")
        app.texts().forEach(::println)
        val screen = File(System.getProperty("sdoc.screen") ?: "target/screen.png")
        app.screenshot(screen)
        println("Captura: ${screen.absolutePath}")
    }
}
