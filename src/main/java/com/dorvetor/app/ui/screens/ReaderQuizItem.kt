/*
 * Renders a quiz prompt card for one chapter as a lazy list item, pairing the user's mascot with a
 * button that starts the quiz. ReaderQuizItem holds the quiz callback, the chapter and the UI
 * state, and its Content extension must be called inside a LazyItemScope. The mascot mood and the
 * heading switch on chapter.completed, and tapping the button passes chapter.id to onStartQuiz.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvetor.app.KivoUiState
import com.dorvetor.app.data.Chapter
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.MascotMood
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoPurpleSoft

internal class ReaderQuizItem(
    private val onStartQuiz: (String) -> Unit,
    private val chapter: Chapter,
    private val state: KivoUiState
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(10.dp))
        KivoCard(color = KivoPurpleSoft.copy(alpha = .6f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to character "nova" and stage "starter" when state.me or its fields
                // are null, so a mascot is drawn even without a loaded user.
                KivoMascot(
                    characterId = state.me?.character ?: "nova",
                    size = 92.dp,
                    mood = if (chapter.completed) MascotMood.Celebrate else MascotMood.Happy,
                    stage = state.me?.characterMeta?.stage ?: "starter"
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text column the row width left after the 92dp mascot and
                // the 8dp spacer, so long text wraps instead of overflowing.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (chapter.completed) "الشابتر ده اتقفل! جاهز تراجعه؟" else "خلصت الجزء ده؟",
                        color = KivoInk,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text("امتحن نفسك واعرف نقاط قوتك وضعفك في دقيقة.", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The click lambda is remembered with onStartQuiz and chapter as keys, so
            // recompositions reuse it until either of them changes.
            KivoPrimaryButton(
                text = "امتحنني في الشابتر",
                onClick = remember(onStartQuiz, chapter) { { onStartQuiz(chapter.id) } },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.AutoAwesome
            )
        }
    }
}
