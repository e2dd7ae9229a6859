/*
 * Exposes the status colors provided through LocalStatusColors at the current composition point.
 */
package org.veltetia.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

internal object SdocStatus {
    val colors: StatusColors
        @Composable @ReadOnlyComposable get() = LocalStatusColors.current
}
