/*
 * Holds fixed composable lambdas for the admin invitation controls, built once when the object is
 * first used, so every caller passes the same instance. Button slots take a RowScope receiver and
 * hand an icon and a Spanish label to ButtonContent, while the icon-only slots draw a single
 * described Icon.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminInvitationSlots {
    val shareButtonContent: @Composable RowScope.() -> Unit = @Composable {
        ButtonContent(
            icon = SdocIcons.share,
            text = "Compartir")
    }

    /**
     * This repeats shareButtonContent's icon and label as its own lambda, so either slot can
     * change without touching the other.
     */
    val outlinedShareButtonContent: @Composable RowScope.() -> Unit = @Composable {
        ButtonContent(
            icon = SdocIcons.share,
            text = "Compartir")
    }

    val reviewEnrollmentButtonContent: @Composable RowScope.() -> Unit = @Composable {
        ButtonContent(
            icon = SdocIcons.fingerprint,
            text = "Revisar alta")
    }

    /**
     * The contentDescription gives screen readers a label, since no visible text accompanies this
     * icon.
     */
    val copyInvitationIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = SdocIcons.copy,
            contentDescription = "Copiar invitación")
    }

    val closeInvitationIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = SdocIcons.close,
            contentDescription = "Cerrar invitación")
    }
}
