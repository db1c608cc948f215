/*
 * Builds the app's Material 3 theme from a light colour scheme mapped onto the Color.kt palette, a
 * rounded-corner shape scale and the type scale from Type.kt. KivoTheme wraps content in
 * MaterialTheme with all three. It takes no dark-mode flag, so the same light scheme applies
 * whatever the system setting. Containers pair pale "Soft" fills with ink or dark-violet text, and
 * error uses the coral pair.
 */
package com.dorvetor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Light theme with rounded shapes.
private val KivoColors: ColorScheme = lightColorScheme(
    primary = KivoPurple,
    onPrimary = Color.White,
    primaryContainer = KivoPurpleSoft,
    onPrimaryContainer = KivoPurpleDark,
    secondary = KivoMint,
    onSecondary = KivoInk,
    secondaryContainer = KivoMintSoft,
    onSecondaryContainer = KivoInk,
    tertiary = KivoYellow,
    onTertiary = KivoInk,
    tertiaryContainer = KivoYellowSoft,
    onTertiaryContainer = KivoInk,
    background = KivoWarm,
    onBackground = KivoInk,
    surface = KivoWhite,
    onSurface = KivoInk,
    surfaceVariant = Color(0xFFF1ECE2),
    onSurfaceVariant = KivoInkSoft,
    error = KivoCoral,
    onError = Color.White,
    errorContainer = KivoCoralSoft,
    onErrorContainer = KivoInk,
    outline = KivoLine,
    outlineVariant = KivoLine,
)

/**
 * Corner radii rise from 10dp to 36dp. A composable reading MaterialTheme.shapes.large, for
 * example, gets 28dp corners.
 */
private val KivoShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp),
)

@Composable
fun KivoTheme(content: @Composable () -> Unit) {
    // Colour, shape and type values read through MaterialTheme resolve to these only inside this
    // call's content. UI composed outside KivoTheme gets the Material defaults instead.
    MaterialTheme(
        colorScheme = KivoColors,
        shapes = KivoShapes,
        typography = KivoTypography,
        content = content,
    )
}
