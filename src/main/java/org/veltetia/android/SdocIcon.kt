/*
 * Draws one of SdocIcons at the standard icon size in the current content colour.
 */
package org.veltetia.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun SdocIcon(icon: ImageVector, description: String?) {
    Icon(icon, contentDescription = description)
}
