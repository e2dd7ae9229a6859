/*
 * Renders the list of enrollments awaiting approval and the summary of one selected candidate.
 * PendingApprovalsList reads view.approvals and view.candidate, and marks as selected the row
 * whose id matches the candidate. Tapping a row starts controller.inspectEnrollment on a
 * coroutine. CandidateSummary shows the person, chips for device class and purpose, both key
 * fingerprints, and a collapsible section with the full key strings. Each row ends with the
 * status icon that marks it as pending approval.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController

private val pendingApprovalStatus: @Composable RowScope.() -> Unit = {
    StatusIcon(StatusKind.PENDING, "Por aprobar")
}

@Composable
fun PendingApprovalsList(controller: SessionController, view: RecoveryView, enabled: Boolean) {
    // The scope is tied to this composable, so an inspection started by a click is cancelled if
    // the list leaves composition.
    val scope = rememberCoroutineScope()
    SectionTitle("Por aprobar", style = MaterialTheme.typography.titleMedium) {
        // The count chip is shown only when approvals exist; with three pending enrollments it
        // reads "3".
        if (view.approvals.isNotEmpty()) StatusChip(
            view.approvals.size.toString(),
            StatusKind.PENDING,
            description = "Por aprobar",
        )
    }
    // An empty list shows the placeholder and returns early, so no rows are built.
    if (view.approvals.isEmpty()) {
        EmptyState(SdocIcons.checkCircle, "Sin altas por aprobar")
        return
    }
    // Each click lambda is remembered per scope, controller and enrollment, so a row keeps the
    // same handler across recompositions until one of those changes.
    view.approvals.forEach { enrollment ->
        ListRow(
            ApprovalLabels.classIcon(enrollment.deviceClass),
            enrollment.personName,
            "${enrollment.label} · ${enrollment.purposeLabel}",
            selected = view.candidate?.id == enrollment.id,
            enabled = enabled,
            onClick = remember(scope, controller, enrollment) {
                { scope.launch { controller.inspectEnrollment(enrollment.id) } }
            },
            trailing = pendingApprovalStatus,
        )
    }
}

@Composable
fun CandidateSummary(candidate: EnrollmentCandidate, person: String, kind: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When kind is null the icon gets no content description, but kindIcon is still called
        // with null.
        Icon(
            ApprovalLabels.kindIcon(kind),
            contentDescription = kind?.let(HeaderLabels::kind),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            person,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        HeaderChip(candidate.label, ApprovalLabels.classIcon(candidate.deviceClass), org.veltetia.core.EnrollmentLabels.deviceClass(candidate.deviceClass))
        HeaderChip(EnrollmentLabels.purpose(candidate.purpose), SdocIcons.link)
    }
    FingerprintBlock(ApprovalLabels.fingerprint(candidate.signingKeyHash))
    ReceivingFingerprint(candidate.receivingPublicKey)
    Collapsible("Claves completas", SdocIcons.fingerprint) {
        RecoveryText(candidate.signingKeyHash)
        RecoveryText(candidate.receivingPublicKey)
    }
}

@Composable
fun ReceivingFingerprint(receivingPublicKey: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(SdocIcons.key, contentDescription = "Huella receptora", modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(ApprovalLabels.receivingFingerprint(receivingPublicKey), style = fingerprintStyle)
    }
}
