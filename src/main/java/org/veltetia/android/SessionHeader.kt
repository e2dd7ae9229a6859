/*
 * The header of the signed-in frame: who is signed in on which device, the session timer with the
 * session controls (Iniciar sesión / Cerrar sesión), the lock button and the trace key.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController

@Composable
fun SessionHeader(
    controller: SessionController,
    deviceLabel: String,
    personLabel: String?,
    nowSeconds: Long,
    lock: () -> Unit,
    traceAction: @Composable () -> Unit,
) {
    val session by controller.state.collectAsState()
    val cases by controller.cases.collectAsState()
    val scope = rememberCoroutineScope()
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        HeaderLabels.personLine(cases.me, personLabel, deviceLabel),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        deviceLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                traceAction()
                IconButton(onClick = lock) {
                    Icon(SdocIcons.lock, contentDescription = "Bloquear")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val kind = if (session.authenticated) StatusKind.VERIFIED else StatusKind.NEUTRAL
                StatusChip(
                    SessionCountdown.label(session.authenticated, session.expiresAt, nowSeconds),
                    kind,
                    SdocIcons.timer,
                )
                Spacer(Modifier.weight(1f))
                // Login and logout run on the controller; its busy flag keeps them from overlapping.
                if (session.authenticated) {
                    OutlinedButton(onClick = { scope.launch { controller.logout() } }, enabled = !session.busy) {
                        ButtonContent(SdocIcons.login, "Cerrar sesión")
                    }
                } else {
                    Button(onClick = { scope.launch { controller.login() } }, enabled = !session.busy) {
                        ButtonContent(SdocIcons.login, "Iniciar sesión")
                    }
                }
            }
        }
    }
}
