/*
 * Shows the result card for one answered quiz question as an item in a lazy list. The class holds
 * the question and the index of the chosen option. Its Content extension needs a LazyItemScope
 * receiver, so it can only be called inside a lazy list item block. Whether the answer is right
 * sets the card's color, icon and heading, and an explanation line follows below.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvetor.app.data.QuizQuestion
import com.dorvetor.app.ui.theme.KivoCoralSoft
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoMintSoft

internal class QuizAnswerFeedback(
    private val question: QuizQuestion,
    private val selected: Int?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null selection never equals the answer index, so an unanswered question is shown as
        // wrong.
        val correct = selected == question.answer
        // If the answer index is outside the options, getOrNull gives an empty string instead of
        // throwing. For example, answer 4 with three options leaves only the heading prefix.
        val correctText = question.options.getOrNull(question.answer) ?: ""
        // The clip comes before the background so the fill takes the rounded shape. The padding
        // comes after the background, so the color also covers the padded area.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(if (correct) KivoMintSoft else KivoCoralSoft)
                .padding(14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    if (correct) "✅" else "💡",
                    fontSize = 16.sp,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (correct) "إجابة صح! ✨"
                    else "الإجابة الصح: $correctText",
                    color = KivoInk,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Because of ifBlank, an empty or whitespace-only explanation is replaced by a hint
            // built from question.concept.
            Text(
                text = question.explanation.ifBlank {
                    "راجع الفقرة اللي بتتكلم عن ${question.concept} في الشابتر."
                },
                color = KivoInkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
