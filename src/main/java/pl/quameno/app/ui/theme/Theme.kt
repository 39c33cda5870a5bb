/*
 * Wraps content in MaterialTheme, choosing a dark or light color scheme built from the shared
 * palette and applying the shared typography. By default the choice follows the system dark-theme
 * setting, but callers can force either one.
 */
package pl.quameno.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep darkColorScheme defaults; navy2 sits behind navy surfaces with paper
 * text.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = orangeCta,
        onPrimary = white,
        secondary = tealDark,
        onSecondary = white,
        tertiary = teal,
        onTertiary = white,
        background = navy2,
        onBackground = paper,
        surface = navy,
        onSurface = paper,
        error = red,
        onError = white,
        outline = muted,
    )

/**
 * Shares primary, secondary, tertiary and error roles with the dark scheme; only background,
 * surface, their on-colors and outline differ.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = orangeCta,
        onPrimary = white,
        secondary = tealDark,
        onSecondary = white,
        tertiary = teal,
        onTertiary = white,
        background = white,
        onBackground = ink,
        surface = white,
        onSurface = ink,
        error = red,
        onError = white,
        outline = lineStrong,
    )

@Composable
fun MnowandroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme depends on darkTheme; typography is identical in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = typography,
        content = content,
    )
}
