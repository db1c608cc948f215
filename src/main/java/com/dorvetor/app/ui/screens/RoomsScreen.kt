/*
 * Renders the study-rooms screen: a header with refresh and create buttons, a banner with the live
 * student count, the rooms the user has joined, then the remaining rooms to explore, and a bottom
 * sheet for making a new room. RoomsScreen reads everything from the passed KivoUiState and only
 * talks to the view model to refresh rooms or create one. Tapping a card passes the room id to
 * onOpenRoom. The create sheet is shown while the local showCreate flag is true. CreateRoomSheet
 * gathers a name, emoji, subject and goal in minutes and hands them back. RoomsScreen then closes
 * the sheet and asks the view model to create the room, opening it with the id the view model
 * passes back.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.RoomPreview
import com.dorvetor.app.ui.components.HeaderIconButton
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoChip
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.KivoProgressBar
import com.dorvetor.app.ui.components.KivoTextField
import com.dorvetor.app.ui.components.LiveDot
import com.dorvetor.app.ui.components.MascotAvatar
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.ScreenHeader
import com.dorvetor.app.ui.components.formatDuration
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoMintSoft
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite

@Composable
fun RoomsScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    onOpenRoom: (String) -> Unit
) {
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition. Leaving the screen and coming back starts it again.
    LaunchedEffect(Unit) { vm.refreshRooms() }
    // Plain remembered UI state, so it resets to false whenever RoomsScreen leaves composition.
    var showCreate by remember { mutableStateOf(false) }
    // With skipPartiallyExpanded the sheet opens straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Filter: rooms joined (co-op) gather on top, the rest are to explore
    val joined = state.rooms.filter { it.isMember }
    // Both lists are rebuilt from state.rooms on each recomposition and keep its order. Each room
    // falls into exactly one list by isMember.
    val others = state.rooms.filter { !it.isMember }

    Column(Modifier.fillMaxSize().background(KivoWarm), verticalArrangement = Arrangement.Top) {
        ScreenHeader(
            title = "ستادي رومز",
            subtitle = "ادخل، اسكت، وذاكر مع ناس بتذاكر."
        ) {
            // Create-room button + refresh
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Manual refresh calls the same view-model method as the launch effect.
                HeaderIconButton(Icons.Rounded.Refresh, { vm.refreshRooms() })
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(15.dp))
                        .background(KivoPurple)
                        .clickable { showCreate = true },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Rounded.Add, "اعمل روم", tint = KivoWhite) }
            }
        }

        // Joined and other rooms share this column and are keyed by id, so ids must be unique
        // across state.rooms. Rows then keep their identity when the list reorders after a
        // refresh.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The hero banner is always the first item, even when there are no rooms.
            item { RoomsHero(state) }

            // The joined section, header included, appears only when at least one room has
            // isMember set.
            if (joined.isNotEmpty()) {
                item { SectionLabel(Icons.Rounded.GroupAdd, "رومز جوّه") }
                items(joined, key = { it.id }) { room ->
                    RoomCard(room, joined = true) { onOpenRoom(room.id) }
                }
            }

            // The explore header is always shown, even when the others list is empty.
            item { SectionLabel(Icons.Rounded.Explore, "استكشف رومز تانية") }
            // The spinner shows only when there is no room at all and a load is running. A refresh
            // over an existing list keeps the old cards with no spinner. A finished load with zero
            // rooms leaves only the headers and the closing hints.
            if (state.rooms.isEmpty() && state.roomsLoading) {
                item {
                    Row(Modifier.fillMaxWidth().padding(30.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(color = KivoPurple, strokeWidth = 2.5.dp, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("بحمّل الرومز…", color = KivoInkSoft)
                    }
                }
            }
            items(others, key = { it.id }) { room ->
                RoomCard(room, joined = false) { onOpenRoom(room.id) }
            }

            // Static hint card pointing to the purple add button in the header; it has no click
            // handler of its own.
            item {
                KivoCard {
                    Column(Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("عمل روم جديد فوق ↗", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    }
                }
            }

            item {
                Text(
                    "عايز تشوف ناس بعينها مش استكشاف؟ شارك كود الروم من شيتها.",
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = KivoInkSoft, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center
                )
            }
        }
    }

    // The sheet is composed only while showCreate is true. A swipe down or a tap outside goes
    // through onDismissRequest and clears the flag.
    if (showCreate) {
        ModalBottomSheet(onDismissRequest = { showCreate = false }, sheetState = sheetState, containerColor = KivoWarm) {
            // The flag is cleared before createRoom is called, so the sheet closes at once
            // whatever the outcome. Navigation happens only if the view model invokes the id
            // callback.
            CreateRoomSheet(
                onCreate = { name, emoji, subject, goal ->
                    showCreate = false
                    vm.createRoom(name, emoji, subject, goal) { id ->
                        onOpenRoom(id)
                    }
                }
            )
        }
    }
}

/* ----------------------------- Hero: how many are studying now ----------------------------- */
@Composable
private fun RoomsHero(state: KivoUiState) {
    // The gradient runs from KivoPurple to KivoPurpleDark. The weighted text column takes the
    // width the 56dp avatar leaves free.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(KivoPurple, KivoPurpleDark))).padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LiveDot(size = 8.dp); Spacer(Modifier.width(6.dp))
                Text("لايف دلوقتي", color = KivoWhite.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(4.dp))
            // The count is liveStudents, which the vm loads with the rooms
            Text("${state.liveStudents} طالب بيذاكروا", color = KivoWhite, style = MaterialTheme.typography.headlineSmall)
            Text("اختار روم وادخل ذاكر معاهم.", color = KivoWhite.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(10.dp))
        // Falls back to the "nova" character while state.me is null.
        MascotAvatar(state.me?.character ?: "nova", size = 56.dp)
    }
}

/* ----------------------------- Section title ----------------------------- */
@Composable
private fun SectionLabel(icon: ImageVector, text: String) = SectionTitle(icon, text)

/* ----------------------------- Room card ----------------------------- */
@Composable
private fun RoomCard(room: RoomPreview, joined: Boolean, onClick: () -> Unit) {
    // The whole card and the entry pill below both call the same onClick, so either one opens the
    // room.
    KivoCard(contentPadding = PaddingValues(15.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Emoji
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(17.dp)).background(KivoPurpleSoft),
                contentAlignment = Alignment.Center
            ) { Text(room.emoji, fontSize = 26.sp) }
            Spacer(Modifier.width(12.dp))

            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the row's free width and ellipsizes at one line, which keeps
                    // room for the joined tag.
                    Text(room.name, color = KivoInk, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // The mint check tag appears only on cards from the joined list.
                    if (joined) PillTag("جوّه", KivoMintSoft, KivoMint, "✓")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LiveDot(size = 6.dp); Spacer(Modifier.width(4.dp))
                    Text("${room.membersStudying} بيذاكروا · ${room.membersOnline} أونلاين", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.width(8.dp))
            // This pill has its own clickable. A tap on it is handled here rather than by the
            // card, but it still ends up in the same onClick.
            Text(
                "دخول",
                Modifier.clip(RoundedCornerShape(10.dp)).background(KivoPurpleSoft).clickable(onClick = onClick)
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = KivoPurple, style = MaterialTheme.typography.labelLarge
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Participants' avatars
            Box(Modifier.width(86.dp).height(28.dp)) {
                // At most three avatars are drawn. Each is shifted 22dp, so 28dp avatars overlap
                // by 6dp: three of them span 0 to 72dp inside the 86dp box.
                room.participants.take(3).forEachIndexed { i, p ->
                    Box(Modifier.padding(start = (i * 22).dp)) { MascotAvatar(p.character, size = 28.dp) }
                }
            }
            Spacer(Modifier.weight(1f))
            // goalMinutes / 60 is integer division into whole hours, so 240 shows 4 and 90 shows
            // 1. totalFocusSeconds is formatted by formatDuration.
            Text("${formatDuration(room.totalFocusSeconds)} / ${room.goalMinutes / 60}س", color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(7.dp))
        // goalProgress is read as a percentage, so 50 becomes 0.5. The value is passed to the bar
        // as is, with no clamping here.
        KivoProgressBar(progress = room.goalProgress / 100f, height = 6.dp, brush = Brush.horizontalGradient(listOf(KivoMint, KivoPurple)))
    }
}

/* ----------------------------- Create-room sheet ----------------------------- */
@Composable
private fun CreateRoomSheet(onCreate: (String, String, String, Int) -> Unit) {
    // The fields live inside the sheet, which leaves composition when closed. Every reopening
    // therefore starts from these defaults.
    var name by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("📚") }
    var subject by remember { mutableStateOf("") }
    // The default 240 equals one of the chip values below, so a chip starts out selected.
    var goal by remember { mutableIntStateOf(240) }   // goal minutes

    // These are the only emoji offered. The default 📚 is the first, so it starts highlighted.
    val emojis = listOf("📚", "🌙", "☕️", "🌅", "🧪", "💻", "🎧", "🌿")

    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 26.dp), verticalArrangement = Arrangement.Top) {
        Text("اعمل ستادي روم", color = KivoInk, style = MaterialTheme.typography.headlineMedium)
        Text("اسم واضح، هدف واقعي، ومفيش كلام. الباقي KIVO هيتصرف.", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))

        // Input is cut to 60 characters, so pasted longer text is truncated rather than rejected.
        KivoTextField(name, { name = it.take(60) }, "مثلاً: ليلة المراجعة", label = "اسم الروم")
        Spacer(Modifier.height(12.dp))

        Text("أيقونة", color = KivoInk, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            items(emojis) { e ->
                Text(e, Modifier.clickable { emoji = e }.background(if (e == emoji) KivoPurpleSoft else KivoWarm))
            }
        }
        Spacer(Modifier.height(12.dp))

        KivoTextField(subject, { subject = it.take(60) }, "مثلاً: مراجعة أحياء", label = "بنذاكر إيه؟")
        Spacer(Modifier.height(12.dp))

        Text("هدف الروم", color = KivoInk, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Each pair is minutes to label, and selecting a chip stores its minutes in goal.
            // Weight 1f gives the four chips equal width.
            listOf(120 to "ساعتين", 240 to "٤ ساعات", 360 to "٦ ساعات", 480 to "٨ ساعات").forEach { (mins, lbl) ->
                KivoChip(lbl, selected = goal == mins, onClick = { goal = mins }, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(18.dp))

        // The button is enabled only when name has non-blank text. A blank subject is sent as a
        // default label. The name is sent as typed, without trimming.
        KivoPrimaryButton("افتح الروم", {
            onCreate(
                name.ifBlank { "ستادي روم" },
                emoji,
                subject.ifBlank { "مذاكرة عامة" },
                goal
            )
        }, modifier = Modifier.fillMaxWidth(), enabled = name.isNotBlank(), icon = Icons.Rounded.Add)
    }
}
