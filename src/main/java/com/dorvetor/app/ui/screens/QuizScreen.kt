package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvetor.app.data.QuizQuestion
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoYellow

@Composable
internal fun LazyItemScope.QuizQuestionItem(question: QuizQuestion, index: Int) =
    KivoCard(contentPadding = PaddingValues(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The index is zero-based and the label shows index + 1, so the item at index 0 reads
            // as question 1.
            PillTag("سؤال ${index + 1}", KivoPurpleSoft, KivoPurpleDark)
            // A blank or whitespace-only concept gets no second tag, and the spacer stays inside
            // this check so no stray gap is left after the number tag.
            if (question.concept.isNotBlank()) {
                Spacer(Modifier.width(6.dp))
                PillTag(question.concept, KivoYellow.copy(alpha = 0.25f), KivoInk)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(question.q, style = MaterialTheme.typography.headlineSmall, color = KivoInk)
    }
