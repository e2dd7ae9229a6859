/*
 * Holds the icon-and-label content for the button that registers a person.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val registerPersonButton: @Composable RowScope.() -> Unit = {
    ButtonContent(SdocIcons.personAdd, "Registrar")
}
