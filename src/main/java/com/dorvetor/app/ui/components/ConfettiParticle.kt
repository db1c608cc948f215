/*
 * Holds one confetti piece's position, timing, motion, size, color and shape settings; private, so
 * visible only inside this file.
 */
package com.dorvetor.app.ui.components

import androidx.compose.ui.graphics.Color

private data class ConfettiParticle(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val size: Float,
    val color: Color,
    val rotation: Float,
    val spin: Float,
    val drift: Float,
    val round: Boolean,
)
