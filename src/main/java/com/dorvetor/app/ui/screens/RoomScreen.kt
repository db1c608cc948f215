/*
 * Shows one study room: it joins the room on entry, polls it for fresh data, runs a one-second
 * focus timer and lists the members with their rank, state and focus time. The timer state
 * (running, seconds, unsent) lives in RoomScreen and is passed down to the study controls and to
 * stopFocus, so the controls, the tick loop and the leave dialog all share one timer. While the
 * timer runs, focus time is reported to the view model in 60-second chunks, and stopFocus reports
 * the leftover seconds as "idle". System back, the top-bar back button and the logout icon all
 * open a confirm dialog; confirming stops focus, leaves the room and then calls onBack.
 */
package com.dorvetor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.RoomMember
import com.dorvetor.app.data.RoomState
import com.dorvetor.app.ui.components.HeaderIconButton
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoTopBar
import com.dorvetor.app.ui.components.LoadingScreen
import com.dorvetor.app.ui.components.MascotAvatar
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.formatDuration
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow
import kotlinx.coroutines.delay

@Composable
fun RoomScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    roomId: String,
    onBack: () -> Unit,
) {
    // Keyed on roomId, so the join runs once per room id; a different roomId cancels this effect
    // and joins again.
    LaunchedEffect(roomId) {
        vm.joinRoom(roomId)
    }

    // The timer state is held as state objects, so the study controls can write to it.
    val running = remember { mutableStateOf(false) }
    val seconds = remember { mutableIntStateOf(0) }
    // Counts the seconds ticked since the last vm.focus report. It goes back to 0 after every
    // report, so no second is sent twice.
    val unsent = remember { mutableIntStateOf(0) }
    var showLeave by remember { mutableStateOf(false) }

    // Back is intercepted to ask for confirmation instead of leaving straight away.
    BackHandler {
        showLeave = true
    }

    val room = state.room
    // Falls back to "nova" when there is no user or no character. It is used only for the loading
    // screen.
    val characterId = state.me?.character ?: "nova"

    // Keyed on running.value, so each start or stop relaunches the effect; on a stop the loop
    // condition fails at once. The block keeps the room it captured at launch, so the subject sent
    // is the one current when running last changed. For example, after 60 ticks unsent reaches 60,
    // one 60-second "studying" report is sent, and unsent resets while seconds keeps counting.
    LaunchedEffect(roomId, running.value) {
        while (running.value) {
            delay(1000)
            seconds.intValue += 1
            unsent.intValue += 1
            if (unsent.intValue >= 60) {
                vm.focus(roomId, 60, "studying", room?.subject ?: "")
                unsent.intValue = 0
            }
        }
    }

    // Keyed on room?.id, so polling starts only once a room is present; while the room is null the
    // effect returns and is relaunched when the id appears. After that it refreshes every 6
    // seconds until the screen leaves composition or the id changes.
    LaunchedEffect(room?.id) {
        if (room == null) return@LaunchedEffect
        while (true) {
            delay(6000)
            vm.refreshRoom(roomId)
        }
    }

    // While loading, or when no room is available, only the top bar is drawn. Its back goes
    // straight to onBack, and the spinner is shown only when loading. The return below also skips
    // the leave dialog.
    if (state.roomLoading || room == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(KivoWarm),
        ) {
            KivoTopBar(title = "ستادي روم", onBack = onBack)
            if (state.roomLoading) {
                LoadingScreen(message = "بتدخل الروم…", characterId = characterId)
            }
        }

        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(KivoWarm),
    ) {
        // The subtitle counts come from the room state as refreshed by polling, not from the local
        // timer.
        KivoTopBar(
            title = "${room.emoji} ${room.name}",
            onBack = { showLeave = true },
            subtitle = "${room.membersStudying} بيذاكروا · ${room.membersOnline} أونلاين",
            trailing = {
                HeaderIconButton(
                    icon = Icons.Rounded.Logout,
                    onClick = { showLeave = true },
                    tint = KivoCoral,
                )
            },
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { RoomHeader(room) }
            item { RoomStudyControls(seconds, running, room, vm, roomId, unsent) }
            item {
                Text(
                    "لوحة الشرف",

                )
            }
            // Rows are keyed by userId so they keep their identity across refreshes; LazyColumn
            // needs these keys to be unique. The rank is the member's position plus one, found
            // with indexOf (the first equal element), so the list order given by the room is used
            // as-is.
            items(room.members, key = { it.userId }) { member ->
                MemberRow(member, room.members.indexOf(member) + 1)
            }
            item {}
        }
    }

    if (showLeave) {
        // The confirm order matters. stopFocus must run while running is still true so that the
        // unsent seconds get reported. Then the room is left, and only after that does onBack
        // navigate away.
        AlertDialog(
            onDismissRequest = { showLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    showLeave = false
                    stopFocus(vm, roomId, room, running, unsent)
                    running.value = false
                    vm.leaveRoom(roomId)
                    onBack()
                }) {
                    Text("مغادرة")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeave = false }) {
                    Text("تكمل")
                }
            },
            title = {},
            text = {},
            containerColor = KivoWhite,
        )
    }
}

/** Stops the timer and reports the focus seconds not sent yet. */
internal fun stopFocus(
    vm: KivoViewModel,
    roomId: String,
    room: RoomState,
    running: MutableState<Boolean>,
    unsent: MutableIntState,
) {
    // Reports only if the timer is running; a paused timer sends nothing here. For example, 75
    // running seconds means the loop sent 60 and this sends the remaining 15. Setting running to
    // false also relaunches the tick effect, which then stops.
    if (running.value) {
        running.value = false
        // "idle" is one of the states MemberRow recognises and labels.
        vm.focus(roomId, unsent.intValue, "idle", room.subject)
        unsent.intValue = 0
    }
}

@Composable
private fun RoomHeader(
    room: RoomState,
) {
    RoomHeaderCard(room)
}

@Composable
private fun RoomStudyControls(
    seconds: MutableIntState,
    running: MutableState<Boolean>,
    room: RoomState,
    vm: KivoViewModel,
    roomId: String,
    unsent: MutableIntState
) {
    KivoCard { FocusTimerContent(seconds, running, room, vm, roomId, unsent) }
}
@Composable
private fun MemberRow(m: RoomMember, rank: Int) {
    // Any state other than "studying", "break" or "idle", including unknown strings, falls to the
    // last label.
    val stateLabel =
        when (m.state) {
            "studying" -> "بيذاكر"
            "break" -> "بريك"
            "idle" -> "متوقف"
            else -> "أوفلاين"
        }
    // Uses the same state matching as the label, so color and text always agree.
    val stateColor =
        when (m.state) {
            "studying" -> KivoMint
            "break" -> KivoYellow
            "idle" -> KivoInkSoft
            else -> KivoLine
        }
    // The current user's row is set apart with a purple tint and border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (m.isMe) KivoPurpleSoft else KivoWhite)
            .border(
                1.dp,
                if (m.isMe) KivoPurple.copy(alpha = 0.25f) else KivoLine,
                RoundedCornerShape(18.dp),
            )
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ranks 1 to 3 show a medal; the caller passes rank as index plus one, so rank - 1 is
        // always 0 to 2 here.
        Text(
            text = if (rank <= 3) {
                listOf("🥇", "🥈", "🥉")[rank - 1]
            } else {
                "$rank"
            },
            modifier = Modifier.width(22.dp),
            color = KivoInkSoft,
            style = MaterialTheme.typography.labelSmall,
        )
        MascotAvatar(characterId = m.character, size = 38.dp)
        Spacer(modifier = Modifier.width(9.dp))
        // weight(1f) gives this column the remaining width, so the status column on the right
        // keeps its natural size.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = m.name,
                    color = KivoInk,
                    style = MaterialTheme.typography.titleSmall,

                    maxLines = 1,
                )
                if (m.isMe) {
                    Spacer(modifier = Modifier.width(5.dp))
                    PillTag(text = "أنت", bg = KivoPurple, fg = KivoWhite)
                }
            }
            // A blank subject shows a default label instead of an empty line.
            Text(
                text = m.subject.ifBlank { "مذاكرة" },
                color = KivoInkSoft,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(stateColor),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stateLabel,
                    color = KivoInkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Shows the member's focus total from the room data, not the local timer.
            Text(
                text = formatDuration(m.focusSeconds),
                color = KivoInk,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
