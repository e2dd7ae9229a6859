/*
 * Renders the administration screen: a two-tab row over a shared notice line, with enrollment
 * controls on the first tab and person registration controls on the second. Both tabs get the
 * controller's recovery state and are enabled only while the session is authenticated and not
 * busy, and approvals are polled for as long as the screen is composed.
 */
package org.veltetia.android

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import org.veltetia.core.ProfileConfig
import org.veltetia.core.SessionController
import org.veltetia.core.pollApprovals

/**
 * Tab order matters: index 0 must stay the enrollment tab, because AdminScreen picks its content
 * by index.
 */
private val ADMIN_TABS: List<Pair<String, ImageVector>> by lazy {
    listOf(
        "Equipos" to SdocIcons.device,
        "Personas" to SdocIcons.group,
    )
}

@Composable
internal fun AdminScreen(controller: SessionController, config: ProfileConfig?) {
    val recovery by controller.recovery.collectAsState()
    val sdocState by controller.state.collectAsState()
    // Saved state, so the chosen tab survives activity recreation.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    val enabled = !sdocState.busy && sdocState.authenticated
    // Keeps pending approvals fresh while the admin screen is shown.
    AutoRefreshEffect(controller, AutoRead.APPROVALS, AutoRead.APPROVALS.intervalMillis) {
        controller.pollApprovals()
    }

    TabRow(selected, containerColor = MaterialTheme.colorScheme.surface) {
        ADMIN_TABS.forEachIndexed { index, tab ->
            Tab(selected = index == selected, onClick = { selected = index }, text = { Text(tab.first) }, icon = { Icon(tab.second, null) })
        }
    }
    NoticeText(recovery.message)
    // The registration controls' callback sends the user back to the enrollment tab.
    if (selected == 0) EnrollmentControls(controller, recovery, enabled) else PersonRegistrationControls(controller, recovery, enabled, config) { selected = 0 }
}
