/*
 * Defines the app's palette as Compose colours: each accent hue has a strong tone and a pale
 * "Soft" tone, with warm neutrals and five highlighter pens. highlighterColor and highlighterName
 * convert between a pen and its lowercase name, and both fall back to yellow, so the
 * name-to-colour round trip holds only for the five pens.
 */
package com.dorvetor.app.ui.theme

import androidx.compose.ui.graphics.Color

// Primary — violet ladder
val KivoPurple = Color(0xFF7566E8)
val KivoPurpleDark = Color(0xFF5B4FD6)
val KivoPurpleSoft = Color(0xFFEDE9FF)

// Amber
val KivoYellow = Color(0xFFFFCB69)
val KivoYellowSoft = Color(0xFFFFF3D8)

// Warning amber
val KivoWarning = Color(0xFFF59E0B)

// Mint
val KivoMint = Color(0xFF71C9A5)
val KivoMintSoft = Color(0xFFE1F7EE)

// Coral
val KivoCoral = Color(0xFFFF8B83)
val KivoCoralSoft = Color(0xFFFFE7E4)

// Blue
val KivoBlue = Color(0xFF6FA8FF)
val KivoBlueSoft = Color(0xFFE7F0FF)

// Warm paper neutrals
val KivoWarm = Color(0xFFF6F3ED)
val KivoWhite = Color(0xFFFFFFFF)
val KivoInk = Color(0xFF27283A)
val KivoInkSoft = Color(0xFF74748A)
val KivoLine = Color(0xFFE9E3D8)
/**
 * Alpha byte 0x14 (20 of 255) makes this ink at about 8% opacity.
 */
val KivoShadow = Color(0x1427283A) // ink-tinted shadow
/**
 * Alpha byte 0x66 (102 of 255) gives about 40% opacity over the ink colour.
 */
val KivoOverlay = Color(0x6627283A) // scrims

/** Highlighter pens; highlighterColor and highlighterName map them to and from their names. */
val HighlighterYellow = Color(0xFFFFE9A3)
val HighlighterMint = Color(0xFFCFF3E4)
val HighlighterCoral = Color(0xFFFFD2CE)
val HighlighterPurple = Color(0xFFE0DBFF)
val HighlighterBlue = Color(0xFFD5E6FF)

/**
 * "yellow", an empty string and any unknown or differently cased name (e.g. "Mint") all reach the
 * else branch and yield HighlighterYellow.
 */
fun highlighterColor(name: String): Color = when (name) {
    "mint" -> HighlighterMint
    "coral" -> HighlighterCoral
    "purple" -> HighlighterPurple
    "blue" -> HighlighterBlue
    else -> HighlighterYellow
}

/**
 * Matching uses Color equality, so a pen colour with changed alpha no longer equals its constant
 * and is reported as "yellow".
 */
fun highlighterName(color: Color): String = when (color) {
    HighlighterMint -> "mint"
    HighlighterCoral -> "coral"
    HighlighterPurple -> "purple"
    HighlighterBlue -> "blue"
    else -> "yellow"
}
