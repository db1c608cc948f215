/*
 * Sets up the app's text styling: one font family holding four weights of a single typeface, a
 * private helper that turns size, line height and weight into a TextStyle, and the Material 3 type
 * scale that Theme.kt passes to MaterialTheme. Sizes run from 10sp labels to 38sp display text.
 * Line heights stay roughly 1.25 to 1.65 times the size, e.g. 38sp with 48sp lines and 16sp body
 * with 26sp lines.
 */
package com.dorvetor.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dorvetor.app.R

// IBM Plex Sans Arabic in four weights.
val KivoFontFamily = FontFamily(
    Font(R.font.ibm_plex_arabic_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_arabic_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_arabic_semibold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_arabic_bold, FontWeight.Bold),
)

/**
 * Takes whole-sp sizes and line heights. letterSpacing defaults to zero, and no entry in the scale
 * overrides it. Every style uses KivoFontFamily, so the weight chooses among the four loaded
 * fonts. includeFontPadding = false drops Android's extra font padding above and below the text,
 * so the given line height alone sets the line spacing.
 */
private fun style(
    size: Int,
    lineHeight: Int,
    weight: FontWeight,
    letterSpacing: Double = 0.0,
) = TextStyle(
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    letterSpacing = letterSpacing.sp,
    fontFamily = KivoFontFamily,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

// Material 3 type scale built on KivoFontFamily.
val KivoTypography = Typography(
    displayLarge = style(38, 48, FontWeight.Bold),
    displayMedium = style(32, 42, FontWeight.Bold),
    displaySmall = style(28, 38, FontWeight.Bold),
    headlineLarge = style(26, 36, FontWeight.Bold),
    headlineMedium = style(23, 32, FontWeight.Bold),
    headlineSmall = style(20, 30, FontWeight.SemiBold),
    titleLarge = style(19, 28, FontWeight.SemiBold),
    titleMedium = style(16, 24, FontWeight.SemiBold),
    titleSmall = style(14, 21, FontWeight.Medium),
    bodyLarge = style(16, 26, FontWeight.Normal),
    bodyMedium = style(14, 23, FontWeight.Normal),
    bodySmall = style(12, 19, FontWeight.Normal),
    labelLarge = style(14, 21, FontWeight.SemiBold),
    labelMedium = style(12, 18, FontWeight.Medium),
    labelSmall = style(10, 15, FontWeight.Medium),
)
