/*
 * Holds the status-icon content that marks an item as pending approval.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val pendingApprovalStatus: @Composable RowScope.() -> Unit = {
    StatusIcon(StatusKind.PENDING, "Por aprobar")
}
