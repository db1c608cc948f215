package com.dorvetor.app.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow

private fun coverColor(hex: String): Color = Color(AndroidColor.parseColor(hex))

/**
 * A drawn book cover in the given hex colour: a soft vertical gradient, a darker spine at the
 * start edge and the title in white near the bottom.
 */
@Composable
fun BookCover(color: String, title: String, width: Dp, height: Dp) {
    val base = coverColor(color)
    // The title scales with the width, clamped to 8..14 sp, so 88 dp gives about 11.4 sp.
    val titleSize = (0.13f * width.value).coerceIn(8f, 14f).sp
    Box(
        Modifier
            .size(width, height)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(lerp(base, KivoWhite, 0.15f), lerp(base, KivoInk, 0.2f)))),
    ) {
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .width(width * 0.08f)
                .fillMaxHeight()
                .background(lerp(base, KivoInk, 0.3f)),
        )
        // A pale band near the top, like a label strip on the cover.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = height * 0.16f)
                .size(width * 0.56f, 3.dp)
                .clip(CircleShape)
                .background(KivoWhite.copy(alpha = 0.45f)),
        )
        Text(
            title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = width * 0.14f, end = 6.dp, bottom = 8.dp),
            color = KivoWhite,
            fontSize = titleSize,
            lineHeight = titleSize * 1.25f,
            fontWeight = FontWeight.Bold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A white speech bubble for the mascot, with a small tail on top pointing up at it. */
@Composable
fun SpeechBubble(text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(18.dp, 9.dp)) {
            val tail = Path().apply {
                moveTo(0f, size.height)
                lineTo(size.width / 2f, 0f)
                lineTo(size.width, size.height)
                close()
            }
            drawPath(tail, KivoWhite)
        }
        Text(
            text,
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .background(KivoWhite)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = KivoInk,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** The app logo: a purple rounded square with a white "K" and a yellow spark at its top end. */
@Composable
fun KivoLogo(size: Dp) {
    // The letter is sized from dp, so the user's font scale does not push it out of the square.
    val letterSize = with(LocalDensity.current) { (size * 0.55f).toSp() }
    Box(Modifier.size(size)) {
        Box(
            Modifier
                .size(size)
                .clip(RoundedCornerShape(size * 0.3f))
                .background(Brush.linearGradient(listOf(KivoPurple, KivoPurpleDark))),
            contentAlignment = Alignment.Center,
        ) {
            Text("K", color = KivoWhite, fontSize = letterSize, lineHeight = letterSize, fontWeight = FontWeight.Bold)
        }
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = size * 0.08f, y = -size * 0.08f)
                .size(size * 0.3f)
                .clip(CircleShape)
                .background(KivoYellow),
        )
    }
}
