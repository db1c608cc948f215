/*
 * Builds the heading item that opens a quiz's lazy list: the mascot for characterId sits in a
 * focused mood inside a soft purple glow, with a fixed heading and a subtitle below. The subtitle
 * follows the loading flag and the chapter's title, so the caller must recompose this item as
 * those values change.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvetor.app.data.Chapter
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.MascotMood
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoPurpleSoft

// ─── Quiz – intro header ──────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.QuizIntroItem(
    loading: Boolean,
    chapter: Chapter?,
    characterId: String,
) {
    // Filling the full width lets CenterHorizontally center each child across the whole list row
    // instead of the widest child.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 190dp circle is 15dp wider than the 175dp mascot, leaving a 7.5dp ring where the
        // radial gradient fades out to transparent.
        Box(
            modifier = Modifier
                .size(190.dp)
                .background(
                    Brush.radialGradient(listOf(KivoPurpleSoft, Color.Transparent)),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) { KivoMascot(characterId, size = 175.dp, mood = MascotMood.Focused) }

        Text("جاهز للتحدي؟", color = KivoInk, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        // While loading is true, the loading text shows even if a chapter is present. Otherwise
        // the chapter title shows, and the fallback text appears when chapter or its title is
        // null.
        Text(
            text = if (loading) "بنجهّز الشابتر…" else chapter?.title ?: "امتحان على الشابتر",
            color = KivoInkSoft,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
