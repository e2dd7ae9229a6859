/*
 * Supplies the rotation-publish button content, pairing the key icon with its label through
 * ButtonContent.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val publishRotationLabel: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.key, "Publicar rotación…")
}
