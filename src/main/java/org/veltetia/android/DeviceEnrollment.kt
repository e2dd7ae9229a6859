/*
 * Renders this device's enrollment section from the controller's state flow: a header with a
 * refresh action, status chips, the button for the next enrollment step, and a recovery path that
 * discards an identity whose key scheme the server rejected. The step to offer comes from
 * EnrollmentSteps.next. The rejection flag is latched by an effect and cleared only when
 * enrollmentId changes. Controller calls run in the composition's coroutine scope, so they are
 * cancelled when this section leaves the composition.
 *
 * Defines button contents for the device enrollment actions, each pairing an SdocIcons icon with a
 * fixed Spanish label through ButtonContent inside a RowScope button slot.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController
import org.veltetia.core.SignatureProfiles

/** Alta de este equipo: estado, pasos pendientes y descarte de la identidad sin alta. */
@Composable
fun DeviceEnrollment(controller: SessionController, discardIdentity: () -> Unit) {
    val scope = rememberCoroutineScope()
    val clientView by controller.state.collectAsState()
    // Kept across recompositions with no key, so an open confirmation survives an identity change
    // until it is dismissed or confirmed.
    var discardPrompt by remember { mutableStateOf(false) }
    // Rechazo visible para ESTA identidad (vuelve a false al cambiar de
    // identidad).
    var schemeRejected by remember(clientView.enrollmentId) { mutableStateOf(false) }
    // Se reevalúa cada vez que cambian el mensaje o el estado de ocupado.
    LaunchedEffect(clientView.message, clientView.busy) {
        // This effect only ever sets the flag to true, so the recovery lane stays visible after
        // the message clears, until a new enrollmentId recreates the state.
        if (UnenrolledIdentity.schemeRejected(clientView)) schemeRejected = true
    }

    // EnrollmentSteps.canRefresh decides whether the refresh action is enabled.
    SectionTitle("Alta de este equipo", MaterialTheme.typography.titleMedium, { scope.launch { controller.refreshEnrollment() } }, EnrollmentSteps.canRefresh(clientView))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Con sesión iniciada se muestra esa pastilla; en cualquier otro caso
        // la pastilla refleja el estado del alta, si lo hay.
        if (clientView.authenticated) {
            StatusChip("Sesión iniciada", StatusKind.VERIFIED)
        } else {
            clientView.enrollmentState?.let { state ->
                val (label, kind) = EnrollmentLabels.state(state)
                StatusChip(label, kind)
            }
        }
        HeaderChip(SignatureProfiles.label(clientView.signatureProfile), SdocIcons.key, "Esquema de firma")
    }

    // Once a session is active, this early return skips the step buttons, the recovery lane and
    // the dialog; discardPrompt keeps its value.
    if (clientView.authenticated) return
    // WAIT and a null step both render no button.
    when (EnrollmentSteps.next(clientView)) {
        // Disabled while busy, so a second tap cannot start another controller call before the
        // first finishes.
        EnrollmentStep.RESTART -> Button(
            onClick = { scope.launch { controller.restartEnrollment() } },
            enabled = !clientView.busy
        ) { Text("Reintentar alta") }
        EnrollmentStep.REQUEST -> Button(
            onClick = { scope.launch { controller.enroll() } },
            enabled = !clientView.busy
        ) { Text("Dar de alta") }
        EnrollmentStep.WAIT, null -> {}
    }
    if (schemeRejected) {
        // Carril de recuperación dentro de ESTA sección: permite descartar
        // la identidad cuyo esquema rechazó el servidor.
        InlineError("El servidor no aceptó el esquema de estas claves")
        OutlinedButton(
            onClick = { discardPrompt = true },
            enabled = !clientView.busy,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            )
        ) { Text("Descartar esta identidad") }
    }
    // The dialog's confirm action is also disabled while busy or signed in, so an operation that
    // starts while the dialog is open blocks the discard.
    if (discardPrompt) {
        // Sólo se puede confirmar mientras no haya operación en curso ni
        // sesión iniciada; el mensaje recuerda la condición.
        ConfirmOperation(
            title = "Descartar identidad sin alta",
            confirm = "Descartar identidad",
            enabled = !clientView.busy && !clientView.authenticated,
            dismiss = { discardPrompt = false },
            action = { discardPrompt = false; discardIdentity() }
        ) {
            RecoveryText("Equipo: ${clientView.deviceId}")
            Text("Se borran de este teléfono las claves y la configuración de esta identidad.")
            Text("Sólo se permite mientras la identidad no tenga certificados.")
        }
    }

}

private val retryEnrollmentButton: @Composable RowScope.() -> Unit = {
    ButtonContent(icon = SdocIcons.refresh, text = "Reintentar alta")
}

private val requestEnrollmentButton: @Composable RowScope.() -> Unit = {
    ButtonContent(icon = SdocIcons.device, text = "Solicitar alta")
}

private val discardIdentityButton: @Composable RowScope.() -> Unit = {
    ButtonContent(icon = SdocIcons.close, text = "Descartar identidad")
}
