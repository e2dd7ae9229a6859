/*
 * Builds a person's invitation from the admin profile and shows it as a card with a QR code,
 * fingerprint, share and copy actions. `sharedInvitation` does the building and encoding, and
 * `AdminInvitation` calls it once per person and admin pair, then reuses the encoded text for
 * every output. The card checks its states in a fixed order: used, then build failure, then the
 * full invitation. Passing `review` adds a review action and demotes Compartir to an outlined
 * button.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.veltetia.core.InvitationCodec
import org.veltetia.core.InvitationSetup
import org.veltetia.core.ProfileConfig
import org.veltetia.core.RegisteredPerson

/**
 * Arma y codifica la invitación del perfil registrado con el admin dado.
 * null si el admin es null o si `InvitationSetup.create` rechaza los datos
 * con [IllegalArgumentException].
 */
internal fun sharedInvitation(admin: ProfileConfig?, person: RegisteredPerson): SharedInvitation? {
    // Returns before `InvitationSetup.create` is called, so a missing admin yields null just like
    // rejected data.
    val adminConfig = admin ?: return null
    // Only `IllegalArgumentException` becomes null; any other exception from create or encode
    // reaches the caller.
    return try {
        val invitation = InvitationSetup.create(adminConfig, person)
        // The invitation is kept next to its encoded text so the fingerprint and the text come
        // from the same object.
        SharedInvitation(invitation, InvitationCodec.encode(invitation))
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * Invitación que un perfil registrado comparte.
 * Sin admin ([ProfileConfig]) no se genera invitación y se muestra un error.
 */
@Composable
fun AdminInvitation(
    person: RegisteredPerson,
    admin: ProfileConfig?,
    /** Si true, muestra el chip "Usada" en vez del QR. */
    used: Boolean = false,
    /** Omitido ⇒ acción primaria la obtiene Compartir. */
    review: (() -> Unit)? = null,
    close: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on person and admin, so encoding runs again only when one of them changes. A change in
    // `used` or `review` reuses the cached result.
    val shared = remember(person, admin) { sharedInvitation(admin, person) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header is drawn before any early return, so the close button stays available in
            // every state.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (person.kind == "lawyer") SdocIcons.shield else SdocIcons.person,
                    contentDescription = HeaderLabels.kind(person.kind),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                // `weight(1f)` lets the name take the leftover width. Long names wrap to two lines
                // and then ellipsize instead of pushing the close button off the row.
                Text(
                    person.displayName,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                IconButton(onClick = close) {
                    Icon(SdocIcons.close, contentDescription = "Cancelar", tint = MaterialTheme.colorScheme.onSurface)
                }
            }
            // This is checked before `shared`, so a used invitation shows only the chip even when
            // building it would have failed.
            if (used) {
                StatusChip("Usada", StatusKind.VERIFIED)
                return@Column
            }
            // A null here covers both a missing admin and data rejected by
            // `InvitationSetup.create`; both show the same message.
            if (shared == null) {
                InlineError("No se pudo generar la invitación.")
                return@Column
            }
            // The review button comes first and fills the width, above the QR code.
            if (review != null) {
                Button(onClick = review, modifier = Modifier.fillMaxWidth()) {
                    Icon(SdocIcons.person, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Revisar solicitud")
                }
            }
            // The QR code fills the card but stops at 280 dp, so on a 400 dp wide card it stays
            // 280 dp wide.
            InvitationQr(shared.text, Modifier.widthIn(max = 280.dp).fillMaxWidth())
            FingerprintBlock(shared.invitation.fingerprint())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only one filled button appears. Compartir is filled when there is no review
                // action and outlined when Revisar solicitud is present.
                if (review == null) {
                    Button(onClick = { shareText(context, shared.text) }) {
                        Icon(SdocIcons.share, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Compartir")
                    }
                } else {
                    OutlinedButton(onClick = { shareText(context, shared.text) }) {
                        Icon(SdocIcons.share, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Compartir")
                    }
                }
                Spacer(Modifier.width(8.dp))
                // This copies the same encoded text used for the QR code and for sharing, under
                // the label "Invitación".
                IconButton(onClick = { copyToClipboard(context, "Invitación", shared.text) }) {
                    Icon(SdocIcons.copy, contentDescription = "Copiar")
                }
            }
        }
    }
}
