/*
 * The app's Material 3 theme: a navy scheme built around the launcher background (#1B3A5C) and
 * the light surface (#F7F8FA) of res/values/colors.xml, with the status palettes provided beside
 * it through LocalStatusColors.
 */
package org.veltetia.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

private val LightScheme = lightColorScheme(
    primary = Color(0xFF1B3A5C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E3FA),
    onPrimaryContainer = Color(0xFF0B1F33),
    secondary = Color(0xFF50606F),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD9E4F0),
    onSecondaryContainer = Color(0xFF0D1D2A),
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF191C20),
    surface = Color(0xFFF7F8FA),
    onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFDEE3EA),
    onSurfaceVariant = Color(0xFF42474E),
    surfaceContainerLow = Color(0xFFF0F2F5),
    surfaceContainer = Color(0xFFEAEDF1),
    outlineVariant = Color(0xFFC2C7CE),
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFFA4C8F0),
    onPrimary = Color(0xFF0B2A47),
    primaryContainer = Color(0xFF1B3A5C),
    onPrimaryContainer = Color(0xFFD3E3FA),
    secondaryContainer = Color(0xFF38485A),
    onSecondaryContainer = Color(0xFFD9E4F0),
)

@Composable
fun SdocTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalStatusColors provides if (dark) DarkStatusColors else LightStatusColors) {
        MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme, content = content)
    }
}
