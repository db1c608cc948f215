/*
 * Draws the focus-timer block of a room screen: a progress ring with an mm:ss clock, a status
 * label, the user's focus total here, start, pause and reset controls, and an info banner. The
 * timer state lives in MutableIntState and MutableState holders owned by the caller. This code
 * reads them to pick texts, colours and buttons, and writes them only when the user clicks.
 * Because those values are read during composition, a change to any of them recomposes the block.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.RoomState
import com.dorvetor.app.ui.components.InfoBanner
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.KivoProgressRing
import com.dorvetor.app.ui.components.KivoSecondaryButton
import com.dorvetor.app.ui.components.LiveDot
import com.dorvetor.app.ui.components.formatDuration
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import java.util.Locale

/**
 * Nothing in this function increments seconds. It only starts the timer, resets it, or hands
 * pausing to stopFocus, so the ticking must happen wherever these holders are owned.
 */
@Composable
internal fun ColumnScope.FocusTimerContent(
    seconds: MutableIntState,
    running: MutableState<Boolean>,
    room: RoomState,
    viewModel: KivoViewModel,
    roomId: String,
    unsent: MutableIntState,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Progress through the current 1500-second (25-minute) cycle
        val cycleProgress = (seconds.intValue % 1500) / 1500f
        // The ring wraps every cycle while the clock keeps the full count. For example, 1800
        // seconds gives 300 / 1500 = 0.2 of a ring but shows "30:00", and exactly 1500 seconds
        // shows an empty ring. Mint marks a running timer and purple a stopped one.
        KivoProgressRing(progress = cycleProgress, size = 116.dp, stroke = 8.dp, color = if (running.value) KivoMint else KivoPurple) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(formatClock(seconds.intValue), fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        running.value -> "جلسة تركيز"
                        seconds.intValue > 0 -> "جلسة متوقفة"
                        else -> "ابدأ جلسة"
                    },
                    style = MaterialTheme.typography.titleSmall,
                    color = KivoInk,
                )
                Spacer(Modifier.width(6.dp))
                if (running.value) LiveDot(color = KivoMint, size = 6.dp)
            }
            Text(
                "إجمالي تركيزك هنا: ${formatDuration(room.myFocusSeconds + unsent.intValue)}",
                style = MaterialTheme.typography.bodySmall, color = KivoInkSoft,
            )
            Spacer(Modifier.height(9.dp))
            if (running.value) {
                // Pausing passes the room, running flag and unsent counter to stopFocus rather
                // than changing them here.
                KivoSecondaryButton("إيقاف مؤقت", icon = Icons.Rounded.Pause, onClick = {
                    stopFocus(viewModel, roomId, room, running, unsent)
                }, modifier = Modifier.fillMaxWidth())
            } else {
                // Starting or resuming only sets running. Seconds are kept, so a resumed session
                // continues from its current count, and the label reads as a resume whenever
                // seconds is above zero.
                KivoPrimaryButton(if (seconds.intValue > 0) "كمّل الجلسة" else "ابدأ ٢٥ دقيقة", icon = Icons.Rounded.PlayArrow,
                    onClick = { running.value = true }, modifier = Modifier.fillMaxWidth())
                if (seconds.intValue > 0) {
                    Text(
                        "ابدأ جلسة جديدة",
                        style = MaterialTheme.typography.labelSmall,
                        color = KivoInkSoft,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clickable {
                                // The reset link is shown only while stopped with time on the
                                // clock. Zeroing unsent as well drops the total line back to the
                                // room's stored seconds.
                                seconds.intValue = 0
                                unsent.intValue = 0
                            }
                            .padding(4.dp),
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    InfoBanner("المؤقت بيبعت نبضة كل دقيقة. كل ٦٠ ثانية = ١ XP (بحد أقصى ١٢٠ XP يوميًا).", "⏱", bg = KivoPurpleSoft.copy(.55f))
}

/** The timer face as mm:ss, e.g. 125 seconds → "02:05"; minutes keep counting past 59. */
private fun formatClock(seconds: Int): String = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
