package org.veltetia.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.core.InvitationCodec

@RunWith(RobolectricTestRunner::class)
class InvitationLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theFirstAdminsLinkIsCheckedAgainstTheCaAndConfirmedWithItsFingerprint() {
        val app = AppHarness(compose)
        app.launch(app.server.invitationLink)
        app.waitForText("Crear identidad y emparejar")
        val invitation = InvitationCodec.decode(app.server.invitationLink)
        compose.onNodeWithText(invitation.fingerprint()).assertIsDisplayed()
        compose.onNodeWithText("Administración").assertIsDisplayed()
    }
}
