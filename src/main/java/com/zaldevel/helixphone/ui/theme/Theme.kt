/*
 * Defines the app's color constants and a dark Material 3 theme built from them. HelixPhoneTheme
 * maps the constants onto color scheme roles and wraps the given content. The screens also import
 * several constants directly, such as text, subtext0, surface0 and green, to color single elements
 * outside the scheme.
 */
package com.zaldevel.helixphone.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val base = Color(0xFF1E1E2E)
val surface0 = Color(0xFF313244)
val text = Color(0xFFCDD6F4)
val subtext0 = Color(0xFFA6ADC8)
val subtext1 = Color(0xFFBAC2DE)
val mauve = Color(0xFFCBA6F7)
val green = Color(0xFFA6E3A1)
val red = Color(0xFFF38BA8)

@Composable
fun HelixPhoneTheme(content: @Composable () -> Unit) {
    // Roles not named here keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = mauve,
            onPrimary = base,
            background = base,
            onBackground = text,
            surface = base,
            onSurface = text,
            surfaceVariant = surface0,
            onSurfaceVariant = subtext1,
            error = red
        ),
        content = content
    )
}
