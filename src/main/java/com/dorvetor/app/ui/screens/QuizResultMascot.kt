/*
 * Shows a quiz result as a centered column: a circular backdrop with the mascot and a name tag
 * stacked on it, then the given line of text. All inputs are fixed at construction, and Content
 * reads them on each composition. Because Content extends LazyItemScope, it can only be called
 * from inside a lazy list item.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvetor.app.data.KivoCharacter
import com.dorvetor.app.data.QuizResult
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.MascotMood
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWhite

internal class QuizResultMascot(
    private val line: String,
    private val characterId: String,
    private val result: QuizResult,
    private val stage: String,
    private val reduceMotion: Boolean,
    private val character: KivoCharacter
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Avatar on a soft-purple ring with a white disc behind it
            Box(contentAlignment = Alignment.Center) {
                // Box children draw in declaration order, so this canvas sits behind the mascot,
                // and the name tag is drawn last, on top.
                Canvas(Modifier.size(210.dp)) {
                    // On the 210dp canvas, minDimension is 210dp, so this ring's radius is 105dp
                    // and the white disc's is about 80.8dp (210 / 2.6).
                    drawCircle(KivoPurpleSoft.copy(alpha = 0.6f), radius = size.minDimension / 2)
                    drawCircle(KivoWhite, radius = size.minDimension / 2.6f)
                }
                // A percent of 60 or more picks Celebrate, so 60 celebrates and 59 is sad;
                // animation is turned off whenever reduceMotion is set.
                KivoMascot(
                    characterId = characterId,
                    size = 186.dp,
                    mood = if (result.percent >= 60) MascotMood.Celebrate else MascotMood.Sad,
                    stage = stage,
                    animate = !reduceMotion
                )
                // Name tag in the corner
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 4.dp)
                        .clip(CircleShape)
                        .background(KivoInk)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    // The 4dp end padding comes before the clip, so it moves the dark pill in from
                    // the edge; the 10dp and 5dp padding comes after the background, so it lies
                    // inside the pill.
                    Text(character.name, color = KivoWhite, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(line, color = KivoInk, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        }
    }

}
