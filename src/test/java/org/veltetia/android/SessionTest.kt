/*
 * Runs the app under Robolectric, drives it through AppHarness to a signed-in admin, then checks
 * that the sign-out label and the admin text are on screen.
 */
package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theFirstAdminEnrolsThisDeviceSignsInAndReachesTheInbox() {
        val app = AppHarness(compose)
        app.signedInAdmin()
        assertTrue(app.shows("Cerrar sesión"))
        assertTrue(app.shows("Admin"))
    }
}
