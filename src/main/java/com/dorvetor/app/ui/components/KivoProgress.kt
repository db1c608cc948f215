package com.dorvetor.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleSoft

/**
 * Callers pass raw percent / 100 without clamping, so the fraction is clamped to 0..1 here; NaN
 * draws as empty.
 */
private fun clampProgress(progress: Float): Float =
    if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)

/**
 * A full-width rounded bar. The fill is painted with brush, so a two-stop gradient of one colour
 * draws flat.
 */
@Composable
fun KivoProgressBar(
    progress: Float,
    height: Dp,
    brush: Brush = SolidColor(KivoPurple),
    trackColor: Color = KivoPurpleSoft,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(CircleShape)
            .background(trackColor),
    ) {
        // The fill starts at the layout start, so it grows from the right in RTL.
        Box(
            Modifier
                .fillMaxWidth(clampProgress(progress))
                .fillMaxHeight()
                .clip(CircleShape)
                .background(brush),
        )
    }
}

/**
 * A circular progress arc, clockwise from the top, with content centred inside. The stroke is
 * drawn inside size, so the ring never spills past it.
 */
@Composable
fun KivoProgressRing(
    progress: Float,
    size: Dp,
    stroke: Dp,
    color: Color,
    trackColor: Color = KivoLine,
    content: @Composable BoxScope.() -> Unit,
) {
    val fraction = clampProgress(progress)
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            val w = stroke.toPx()
            val inset = w / 2f
            val arcSize = Size(this.size.width - w, this.size.height - w)
            drawArc(
                trackColor, 0f, 360f, false,
                topLeft = Offset(inset, inset), size = arcSize, style = Stroke(w),
            )
            if (fraction > 0f) {
                drawArc(
                    color, -90f, 360f * fraction, false,
                    topLeft = Offset(inset, inset), size = arcSize,
                    style = Stroke(w, cap = StrokeCap.Round),
                )
            }
        }
        content()
    }
}
