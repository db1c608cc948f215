/*
 * Draws a goal row: a progress ring whose fill and colour come from the goal percentage, with a
 * GoalPercentLabel centred inside it, followed by a title and a line of minutes done today over
 * the daily goal. All three parts read the same data object, so they stay in step on each
 * recomposition.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvetor.app.data.Me
import com.dorvetor.app.ui.components.KivoProgressRing
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoPurple

internal class GoalCardContent(
    private val me: Me
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The percentage is scaled to a fraction, e.g. 75 gives 0.75f, and the ring turns mint
            // at 100 or more and stays purple below that.
            KivoProgressRing(
                progress = me.goalPercent / 100f,
                size = 62.dp,
                stroke = 7.dp,
                color = if (me.goalPercent >= 100) KivoMint else KivoPurple,
                trackColor = KivoLine.copy(alpha = 0.5f),
                content = { with(GoalPercentLabel(me = me)) { Content() } }
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text("هدف النهارده", color = KivoInk, style = MaterialTheme.typography.titleSmall)
                // Shows the raw minute counts, e.g. 30 / 45, without scaling, beside the ring.
                Text("${me.goalMinutesToday} / ${me.dailyGoalMinutes} دقيقة", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
