/*
 * Renders a form for adding a person, or the admin invitation for a registration that is already
 * shown, and sends the user's choices to the SessionController. Name, kind, scheme and the
 * verified flag are held in remembered local state. Every controller call runs in a coroutine from
 * a scope tied to this composition. While the view holds a shown registration, only the invitation
 * is drawn and the function returns early, so the form fields keep their remembered values but are
 * not composed. OptionChip is the shared chip used by both selectors.
 *
 * Holds the icon-and-label content for the button that registers a person.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.ProfileConfig
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController
import org.veltetia.core.SignatureProfiles

/**
 * Scheme values offered in the selector; each one is passed to SignatureProfiles.label for its
 * text and sent unchanged to registerPerson.
 */
private val SCHEME_OPTIONS = listOf(
    SignatureProfiles.ECDSA_SECP256K1,
    SignatureProfiles.RSA_PSS_3072,
)

@Composable
fun PersonRegistrationControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
    admin: ProfileConfig?,
    // Opens the approvals screen once a review has been requested.
    openApprovals: () -> Unit = {},
) {
    // Compose cancels this scope when the composable leaves composition, which also cancels any
    // controller call still running in it.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Holds either "client" or "lawyer", is set only by the two chips below, and is sent to
    // registerPerson as is.
    var kind by remember { mutableStateOf("client") }
    var verified by remember { mutableStateOf(false) }
    // Starts at 1, the first entry of SCHEME_OPTIONS, so one chip is always selected.
    var scheme by remember { mutableIntStateOf(1) }

    view.shownRegistration?.let { shown ->
        val pending = ApprovalLabels.pendingOf(shown.personId, view.approvals)
        // Stays null when pendingOf finds no pending approval for the shown person, and null is
        // what AdminInvitation then receives.
        val review: (() -> Unit)? = pending?.let {
            {
                // Start the inspection before opening the approvals screen.
                scope.launch { controller.inspectEnrollment(it.id) }
                // Runs straight after the launch, without waiting for inspectEnrollment to finish.
                openApprovals()
            }
        }
        // Clears name and verified at once while the controller call runs in the background; kind
        // and scheme keep their last choice.
        val dismiss = {
            scope.launch { controller.dismissRegistration(shown.personId) }
            name = ""
            verified = false
        }
        AdminInvitation(shown, admin, view.registrationUsed, review, dismiss)
        // Returning here keeps the new-person form out of the composition while a registration is
        // shown.
        return
    }
    SectionTitle("Nueva persona", MaterialTheme.typography.titleMedium)
    RecoveryField("Nombre", name, enabled) { name = it }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OptionChip("Cliente", SdocIcons.person, kind == "client", enabled) { kind = "client" }
        OptionChip("Abogado", SdocIcons.shield, kind == "lawyer", enabled) { kind = "lawyer" }
    }
    // Signature scheme for the new person.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SCHEME_OPTIONS.forEach { option ->
            OptionChip(
                label = SignatureProfiles.label(option),
                icon = SdocIcons.key,
                selected = scheme == option,
                enabled = enabled,
            ) { scheme = option }
        }
    }
    // The whole row is toggleable, so tapping either the label or the box flips verified.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(verified, enabled, role = Role.Checkbox) { verified = it },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange set to null, the box does not take clicks itself; the row stays the
        // single click target and one tap toggles only once.
        Checkbox(checked = verified, onCheckedChange = null, enabled = enabled)
        Text(
            "Identidad verificada",
            modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 12.dp),
        )
    }
    // Stays disabled for a blank name, for example "  ". A click does not clear the form.
    Button(
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && name.isNotBlank(),
        onClick = {
            scope.launch { controller.registerPerson(name, kind, verified, scheme) }
        },
    ) { Text("Crear invitación") }
}

@Composable
fun OptionChip(
    label: String,
    icon: ImageVector?,
    selected: Boolean,
    enabled: Boolean,
    choose: () -> Unit,
) {
    // Without an explicit icon, a selected chip shows a check mark.
    val leading = icon ?: SdocIcons.checkCircle.takeIf { selected }
    // If icon is null and selected is false, leading is null, so leadingIcon is null and the chip
    // has no icon. A given icon shows whether or not the chip is selected.
    FilterChip(
        selected = selected,
        onClick = choose,
        label = { Text(label) },
        enabled = enabled,
        leadingIcon = leading?.let { shownIcon ->
            {
                // The icon has no content description; the chip's label text is what accessibility
                // services read.
                Icon(
                    shownIcon,
                    contentDescription = null,
                    modifier = Modifier.size(FilterChipDefaults.IconSize),
                )
            }
        },
    )
}

private val registerPersonButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.personAdd, "Registrar")
}
