package org.veltetia.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.veltetia.stubs.android.HostPlatform

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { HostPlatform.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLockedScreenWithTheNewIdentityForm() {
        compose.onNodeWithText("Código de invitación").assertIsDisplayed()
        compose.onNodeWithText("Sin invitación").performClick()
        compose.onNodeWithText("Nombre del dispositivo").performScrollTo().assertIsDisplayed()
    }
}
