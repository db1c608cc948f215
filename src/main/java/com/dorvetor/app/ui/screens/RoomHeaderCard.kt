/*
 * Draws a study room's header card from a single RoomState, with no state of its own. A gradient
 * rounded box stacks a decorative canvas behind the content column. The content column shows the
 * room's identity row, then a goal row with focused time against the goal, then a progress bar and
 * a status line. The same goalProgress value drives both the bar's fill and the choice between the
 * completion message and the remaining-time message.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvetor.app.data.RoomState
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.KivoProgressBar
import com.dorvetor.app.ui.components.formatDuration
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow

import kotlin.ranges.coerceAtLeast

/**
 * Header card for a study room: emoji, name, subject, number of members
 * currently studying and the room's focus-goal progress.
 */
@Composable
fun RoomHeaderCard(room: RoomState) {
    // goalProgress is treated as a percent and turned into a fraction for the bar, so 45 becomes
    // 0.45; no clamping happens here.
    val progress = room.goalProgress / 100f
    // Children of the Box are layered in order, so the Canvas declared first paints beneath the
    // Column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(KivoPurple, KivoPurpleDark))),
    ) {
        // matchParentSize makes the canvas take the size the Column gives the Box without adding
        // to that size itself.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Centered at 90% of the width on the top edge with a radius of 40% of the width, so
            // on a 360 px card it sits at (324, 0) with radius 144 and the rounded clip cuts off
            // the overflow.
            drawCircle(
                color = KivoWhite.copy(alpha = 0.06f),
                radius = size.width * 0.40f,
                center = Offset(size.width * 0.9f, 0f),
            )
            // Smaller accent centered on the bottom edge at 10% of the width; half of it falls
            // outside and is clipped.
            drawCircle(
                color = KivoYellow.copy(alpha = 0.12f),
                radius = size.width * 0.20f,
                center = Offset(size.width * 0.1f, size.height),
            )
        }
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(KivoWhite.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(room.emoji, fontSize = 26.sp)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all leftover width, so the icon box and the
                // member pill keep their natural sizes and a long name is cut to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        room.name,
                        style = MaterialTheme.typography.titleLarge,
                        color = KivoWhite,
                        maxLines = 1,
                    )
                    Text(
                        room.subject,
                        style = MaterialTheme.typography.bodySmall,
                        color = KivoWhite.copy(alpha = 0.75f),
                    )
                }
                PillTag(
                    text = "${room.membersStudying} يذاكروا",
                    bg = KivoWhite.copy(alpha = 0.15f),
                    fg = KivoWhite,
                    "●",
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("هدف الروم", style = MaterialTheme.typography.labelSmall, color = KivoWhite.copy(alpha = 0.75f))
                // The weighted spacer pushes the time text to the row's far end.
                Spacer(Modifier.weight(1f))
                // goalMinutes / 60 is integer division, so a 150-minute goal shows as 2.
                Text(
                    "${formatDuration(room.totalFocusSeconds)} / ${room.goalMinutes / 60} ساعة",
                    style = MaterialTheme.typography.labelSmall,
                    color = KivoWhite,
                )
            }
            Spacer(Modifier.height(7.dp))
            KivoProgressBar(
                progress = progress,
                height = 8.dp,
                trackColor = KivoWhite.copy(alpha = 0.18f),
                brush = Brush.horizontalGradient(listOf(KivoMint, KivoYellow)),
            )
            Spacer(Modifier.height(8.dp))
            // The message is chosen from goalProgress, not from the seconds. Otherwise the
            // remaining time is goalSeconds minus totalFocusSeconds, for example 7200 − 5400 =
            // 1800. coerceAtLeast(0) shows zero rather than a negative duration if focused seconds
            // pass the goal.
            Text(
                text = if (room.goalProgress >= 100) "الهدف اكتمل! الروم دي بتعمل شغل عظيم 🎉"
                    else "فاضل ${formatDuration((room.goalSeconds - room.totalFocusSeconds).coerceAtLeast(0))} على هدف الروم",
                style = MaterialTheme.typography.bodySmall,
                color = KivoWhite.copy(alpha = 0.82f),
            )
        }
    }
}
