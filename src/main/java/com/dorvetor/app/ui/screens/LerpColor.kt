package com.dorvetor.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * The colour t of the way from a to b: 0 gives a, 1 gives b.
 */
internal fun lerpColor(a: Color, b: Color, t: Float): Color = lerp(a, b, t)
