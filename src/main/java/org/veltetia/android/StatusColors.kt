/*
 * Holds the container/content colour pairs of the status palettes, provided to the composition
 * by SdocTheme through LocalStatusColors and read back through SdocStatus.colors.
 */
package org.veltetia.android

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * A container colour, the colour of the content drawn on it, and the status colour itself for
 * icons and text drawn straight on the surface.
 */
@Immutable
data class StatusTone(val container: Color, val onContainer: Color, val content: Color)

@Immutable
data class StatusColors(
    val verified: StatusTone,
    val pending: StatusTone,
    val alarm: StatusTone,
    val failed: StatusTone,
)

internal val LightStatusColors = StatusColors(
    verified = StatusTone(Color(0xFFD7F0DD), Color(0xFF0F5223), Color(0xFF1E7D3A)),
    pending = StatusTone(Color(0xFFFFF0C7), Color(0xFF5C4300), Color(0xFF8A6500)),
    alarm = StatusTone(Color(0xFFFFDCC2), Color(0xFF6E2A00), Color(0xFFB34700)),
    failed = StatusTone(Color(0xFFFFDAD6), Color(0xFF8C1D18), Color(0xFFBA1A1A)),
)

internal val DarkStatusColors = StatusColors(
    verified = StatusTone(Color(0xFF1E4D2B), Color(0xFFB8EBC4), Color(0xFF7DD695)),
    pending = StatusTone(Color(0xFF4D3B00), Color(0xFFFFE08A), Color(0xFFE8C35A)),
    alarm = StatusTone(Color(0xFF5E2600), Color(0xFFFFC69E), Color(0xFFFF9B5C)),
    failed = StatusTone(Color(0xFF73150F), Color(0xFFFFDAD6), Color(0xFFFFB4AB)),
)

val LocalStatusColors = staticCompositionLocalOf { LightStatusColors }
