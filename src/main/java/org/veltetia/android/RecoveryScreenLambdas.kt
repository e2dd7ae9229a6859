/*
 * Defines the back-button label as a reusable RowScope composable lambda.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Volver")
}
