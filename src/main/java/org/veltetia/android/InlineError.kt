/*
 * An error message shown in place, under the control it concerns, in the theme's error colour.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun InlineError(message: String) {
    val color = MaterialTheme.colorScheme.error
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(SdocIcons.errorFilled, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(8.dp))
        Text(message, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}
