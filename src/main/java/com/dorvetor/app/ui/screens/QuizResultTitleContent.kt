/*
 * Draws the header row of a quiz result, with a status tag and title stacked on the left and a
 * round close button pushed to the far right. The class only holds its constructor values. The UI
 * is emitted when a caller runs Content inside a lazy item, and a tap on the button invokes
 * onClose.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dorvetor.app.data.QuizResult
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow

/**
 * The result's title row; like the other quiz pieces, its Content is called inside a lazy item:
 * `with(QuizResultTitleContent(…)) { Content() }`.
 */
internal class QuizResultTitleContent(
    private val onClose: () -> Unit,
    private val result: QuizResult,
    private val title: String,
) {
    /**
     * The LazyItemScope receiver only limits where this can be called, since the body uses none of
     * that scope's members.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 46.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each varying argument branches on result.perfect, so the label, tint and emoji
                // always switch together.
                PillTag(if (result.perfect) "PERFECT" else "امتحان مكتمل", if (result.perfect) KivoYellow.copy(alpha = 0.35f) else KivoPurpleSoft, KivoInk, if (result.perfect) "⭐️" else "✅")
                Spacer(Modifier.height(6.dp))
                Text(title, style = MaterialTheme.typography.headlineLarge, color = KivoInk)
            }
            // The weighted spacer takes all leftover width, which pins the close button to the
            // row's end however long the title is.
            Spacer(Modifier.weight(1f))
            // The order of modifiers matters: clipping before the background makes the white fill
            // circular, and clipping before clickable keeps the touch ripple inside the circle.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(KivoWhite)
                    .border(1.dp, KivoLine, CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                // The icon passes no content description, so the button has no spoken label of its
                // own.
                Icon(Icons.Rounded.Close, null, tint = KivoInkSoft, modifier = Modifier.size(19.dp))
            }
        }
    }
}
