/*
 * Holds the container/content colour pairs of the status palettes, provided to the composition
 * by SdocTheme through LocalStatusColors and read back through SdocStatus.colors.
 */
package org.veltetia.android

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** A container colour and the colour of the content drawn on it. */
@Immutable
data class StatusTone(val container: Color, val onContainer: Color)

@Immutable
data class StatusColors(
    val verified: StatusTone,
    val pending: StatusTone,
    val alarm: StatusTone,
    val failed: StatusTone,
)

internal val LightStatusColors = StatusColors(
    verified = StatusTone(Color(0xFFD7F0DD), Color(0xFF0F5223)),
    pending = StatusTone(Color(0xFFFFF0C7), Color(0xFF5C4300)),
    alarm = StatusTone(Color(0xFFFFDCC2), Color(0xFF6E2A00)),
    failed = StatusTone(Color(0xFFFFDAD6), Color(0xFF8C1D18)),
)

internal val DarkStatusColors = StatusColors(
    verified = StatusTone(Color(0xFF1E4D2B), Color(0xFFB8EBC4)),
    pending = StatusTone(Color(0xFF4D3B00), Color(0xFFFFE08A)),
    alarm = StatusTone(Color(0xFF5E2600), Color(0xFFFFC69E)),
    failed = StatusTone(Color(0xFF73150F), Color(0xFFFFDAD6)),
)

val LocalStatusColors = staticCompositionLocalOf { LightStatusColors }
