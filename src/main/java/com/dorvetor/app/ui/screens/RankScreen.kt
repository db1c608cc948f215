/*
 * Renders the leaderboard screen. It asks the view model to load the board for the scope held in
 * the UI state, then lays out a season banner, scope chips, a podium for the first three entries,
 * a list for the rest, the viewer's own row when they are not listed, and two closing notes. All
 * data comes from KivoUiState, and every action (refresh, scope change, follow) goes back through
 * KivoViewModel calls. One metric function, chosen from the scope, decides which XP figure the
 * podium, the list and the footer row show, so all three stay consistent.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.Leaderboard
import com.dorvetor.app.data.LeaderboardEntry
import com.dorvetor.app.ui.components.HeaderIconButton
import com.dorvetor.app.ui.components.KivoChip
import com.dorvetor.app.ui.components.MascotAvatar
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.ScreenHeader
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoMintSoft
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow
import java.text.NumberFormat
import java.util.Locale

/**
 * The load effect is keyed on Unit, so it runs once each time the screen enters composition, using
 * the scope the state holds at that moment. Later scope changes load through ScopeTabs instead.
 */
@Composable
fun RankScreen(state: KivoUiState, vm: KivoViewModel) {
    LaunchedEffect(Unit) { vm.loadLeaderboard(state.leaderboardScope) }

    val board = state.leaderboard
    // A missing board gives an empty list, which PodiumSection turns into a loading or empty note.
    val entries = board?.entries.orEmpty()
    val scope = state.leaderboardScope
    // Only the "global" scope ranks by total xp; "weekly", "friends" and any other value use
    // weeklyXp. Keying remember on scope rebuilds the lambda when the scope changes, so it never
    // keeps an old scope.
    val metric: (LeaderboardEntry) -> Int = remember(scope) {
        { entry: LeaderboardEntry -> if (scope == "global") entry.xp else entry.weeklyXp }
    }

    Column(Modifier.fillMaxSize().background(KivoWarm)) {
        ScreenHeader("الترتيب", "الـXP مش هزار… ده تعبك بيتحول لأرقام.") {
            // Refresh reloads the current scope without changing it.
            HeaderIconButton(Icons.Rounded.Refresh, { vm.loadLeaderboard(scope) })
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { BoardHeader(board) }
            item { ScopeTabs(scope, vm) }
            item { PodiumSection(state, entries, metric) }
            // The first three entries sit on the podium, so the list and its title appear only
            // when a fourth entry exists.
            if (entries.size > 3) {
                item { MoreHeader(scope) }
                // Items are keyed by userId. Compose lazy lists require unique keys, so two
                // entries sharing a userId would make it throw.
                items(entries.drop(3), key = { it.userId }) { RankListItem(entries.drop(3), it, metric, vm) }
            }
            // Gets the full entry list, podium included, so a viewer in the top three also gets no
            // footer row.
            item { BoardFooter(board, entries, metric) }
            item { RankFooterNote() }
            item { RankFooterTail() }
        }
    }
}

// ───────────────────────── Board sections ─────────────────────────

/** The season banner; nothing shows until a board has loaded. */
@Composable
private fun BoardHeader(board: Leaderboard?) {
    if (board != null) SeasonCard(board.season.name)
}

/** The three scopes; tapping one loads the board for it, which also stores it as the scope. */
@Composable
private fun ScopeTabs(scope: String, vm: KivoViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is the scope key sent to the view model and its chip label. The keys must
        // match the strings RankScreen and MoreHeader compare against ("global", "friends") for
        // the metric and titles to change.
        listOf("weekly" to "الأسبوع", "global" to "الكل", "friends" to "صحابك").forEach { (key, label) ->
            KivoChip(label, scope == key, { vm.loadLeaderboard(key) }, Modifier.weight(1f))
        }
    }
}

/** The top three on the podium, or a note while the board is loading or empty. */
@Composable
private fun PodiumSection(state: KivoUiState, entries: List<LeaderboardEntry>, metric: (LeaderboardEntry) -> Int) {
    // The loading flag only matters when the list is empty; once entries exist, the podium shows
    // even while a reload runs.
    if (entries.isNotEmpty()) {
        Podium(entries, metric)
    } else {
        Text(
            if (state.leaderboardLoading) "بنجيب الترتيب…" else "لسه مفيش حد هنا. ذاكر واكسب أول XP!",
            Modifier.fillMaxWidth().padding(vertical = 30.dp),
            color = KivoInkSoft, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun MoreHeader(scope: String) {
    // Only the "friends" scope gets its own title; every other scope shares one.
    Text(
        if (scope == "friends") "باقي صحابك" else "باقي الترتيب",
        Modifier.padding(top = 6.dp), color = KivoInk, style = MaterialTheme.typography.titleMedium,
    )
}

/** One row of the list below the podium; its follow button follows or unfollows the learner. */
@Composable
private fun RankListItem(
    rest: List<LeaderboardEntry>,
    entry: LeaderboardEntry,
    metric: (LeaderboardEntry) -> Int,
    vm: KivoViewModel,
) {
    // Passes the entry's current following flag, so the view model is told which state the tap
    // starts from.
    RankRow(entry, metric(entry)) { vm.toggleFollow(entry.userId, entry.following) }
}

/** Your own row, shown under the list only when you are not among the entries. */
@Composable
private fun BoardFooter(board: Leaderboard?, entries: List<LeaderboardEntry>, metric: (LeaderboardEntry) -> Int) {
    // Nothing shows when no board has loaded or the board carries no row for the viewer.
    val me = board?.me ?: return
    // Matching is by userId against the whole list, so a viewer anywhere on the podium or in the
    // list is not shown twice.
    if (entries.any { it.userId == me.userId }) return
    Column {
        Text("ترتيبك", color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        // Your own row has no follow control, so the callback is never used.
        RankRow(me, metric(me)) {}
    }
}

@Composable
private fun RankFooterNote() {
    Text(
        "الأسبوع وصحابك بيترتبوا بـXP الأسبوع ده، والكل بمجموع الـXP.",
        Modifier.fillMaxWidth(), color = KivoInkSoft, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center,
    )
}

@Composable
private fun RankFooterTail() {
    Text(
        "ذاكر شوية كمان وهتطلع فوق ⚡️",
        Modifier.fillMaxWidth(), color = KivoPurple, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center,
    )
}

// ───────────────────────── Podium ─────────────────────────

@Composable
private fun Podium(entries: List<LeaderboardEntry>, metric: (LeaderboardEntry) -> Int) {
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Order for display: 2nd, 1st, 3rd.
        val order = listOfNotNull(entries.getOrNull(1), entries.getOrNull(0), entries.getOrNull(2))
        // listOfNotNull drops missing places: one entry shows alone, and two show as second then
        // first. Styling comes from each entry's rank field, not its position. Rank 1 is the
        // winner, 2 is second, and any other value is styled as third.
        order.forEach { entry ->
            val rank = when (entry.rank) { 1 -> 1; 2 -> 2; else -> 3 }
            val isFirst = rank == 1
            // The winner's column is 1.15 times as wide and its pillar 20 dp taller. With the Row
            // aligned to the bottom, pillar bottoms line up and the winner stands highest.
            val pillarHeight = if (isFirst) 74.dp else 54.dp
            Column(
                Modifier.weight(if (isFirst) 1.15f else 1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 22 dp spacer keeps a gap in the other columns where the crown would be.
                if (isFirst) {
                    Text("👑", fontSize = 20.sp)
                } else {
                    Spacer(Modifier.height(22.dp))
                }
                Box(contentAlignment = Alignment.BottomCenter) {
                    // The faint 100 dp halo is declared first, so it draws behind the 84 dp
                    // avatar. Both are anchored bottom-centre, so the halo rises 16 dp above the
                    // avatar and extends 8 dp on each side.
                    if (isFirst) {
                        Box(
                            Modifier.size(100.dp).background(KivoYellow.copy(alpha = 0.16f), CircleShape),
                        )
                    }
                    MascotAvatar(
                        characterId = entry.character,
                        size = if (isFirst) 84.dp else 66.dp,
                        level = entry.level,
                        emojiBadge = when (rank) { 1 -> "🥇"; 2 -> "🥈"; else -> "🥉" },
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    entry.name, color = KivoInk, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = if (isFirst) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                )
                // Locale.US fixes comma grouping and Western digits whatever the device locale.
                // For example, a metric of 12345 shows as "12,345 XP".
                Text(
                    NumberFormat.getIntegerInstance(Locale.US).format(metric(entry)) + " XP",
                    color = if (isFirst) KivoPurpleDark else KivoInkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(6.dp))
                // Pillar
                Box(
                    Modifier.fillMaxWidth().height(pillarHeight)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                        .background(
                            if (isFirst) KivoYellow.copy(alpha = 0.35f)
                            else if (rank == 2) KivoPurpleSoft else KivoLine.copy(alpha = 0.5f)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label prints the entry's rank field as stored, while the colours above
                    // use the folded rank.
                    Text("#${entry.rank}", color = if (isFirst) KivoInk else KivoInkSoft,
                        style = MaterialTheme.typography.headlineSmall)
                }
            }
        }
    }
}

/**
 * One leaderboard row: rank, avatar, name with tags, university, the given XP value and level, and
 * a follow button for others. The value is passed in rather than read from the entry, so the
 * caller's metric decides whether weekly or total XP shows.
 */
@Composable
private fun RankRow(entry: LeaderboardEntry, value: Int, onFollow: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (entry.isMe) KivoPurpleSoft else KivoWhite)
            .border(1.dp, if (entry.isMe) KivoPurple.copy(alpha = 0.3f) else KivoLine, RoundedCornerShape(18.dp))
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(entry.rank.toString(), Modifier.width(26.dp), color = if (entry.isMe) KivoPurpleDark else KivoInkSoft,
            style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // level = null keeps the badge off the small avatar; the level appears as text on the
        // right instead.
        MascotAvatar(entry.character, 42.dp, level = null)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(entry.name, color = KivoInk, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                if (entry.isMe) {
                    Spacer(Modifier.width(5.dp));PillTag("أنت", KivoPurple, KivoWhite)
                }
                // A streak of 7 or more shows a flame; a streak of 6 shows nothing.
                if (entry.streak >= 7) {
                    Spacer(Modifier.width(4.dp))
                    Text("🔥", fontSize = 10.sp)
                }
            }
            // A blank or whitespace-only university falls back to a fixed label, so the second
            // line is never empty.
            Text(
                entry.university.ifBlank { "KIVO learner" },
                color = KivoInkSoft,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Uses the same US grouping as the podium, so values read alike in both places.
            Text(NumberFormat.getIntegerInstance(Locale.US).format(value), color = KivoInk, style = MaterialTheme.typography.titleSmall)
            Text("XP · L${entry.level}", color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
        }
        // The viewer never gets a follow button, which is why BoardFooter can pass an empty
        // callback.
        if (!entry.isMe) {
            Spacer(Modifier.width(7.dp))
            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .background(if (entry.following) KivoMintSoft else KivoPurpleSoft)
                    .clickable(onClick = onFollow),
                contentAlignment = Alignment.Center,
            ) {
                // A followed learner shows a mint check. Otherwise a person-add icon shows, the
                // only element in the row with a content description.
                if (entry.following) Text("✓", color = KivoMint, fontSize = 14.sp)
                else Icon(Icons.Rounded.PersonAdd, contentDescription = "متابعة", Modifier.size(16.dp), tint = KivoPurple)
            }
        }
    }
}

// ───────────────────────── Season ─────────────────────────

@Composable
private fun SeasonCard(seasonName: String) {
    // The banner is drawn over a two-stop dark gradient. Clipping the Box to rounded corners also
    // trims the decorative circles drawn by the Canvas.
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(KivoInk, Color(0xFF41425E)))),
    ) {
        // matchParentSize sizes the Canvas to the Box after the Row is measured, so the decoration
        // never changes the card's size.
        Canvas(Modifier.matchParentSize()) {
            // Circle positions scale with the card. On a card 300 px wide, the first circle has
            // radius 114 px centred at (270, 0), so only its lower part shows. The second has
            // radius 78 px, centred on the bottom edge at x = 15.
            drawCircle(KivoYellow.copy(alpha = 0.14f), radius = size.width * 0.38f, center = Offset(size.width * 0.9f, 0f))
            drawCircle(KivoPurple.copy(alpha = 0.3f), radius = size.width * 0.26f, center = Offset(size.width * 0.05f, size.height))
        }
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(54.dp).clip(CircleShape).background(KivoYellow.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.EmojiEvents, null, Modifier.size(28.dp), tint = KivoYellow) }
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the width left after the 54 dp icon and spacer. The season
            // name ellipsizes on one line instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text("الموسم الحالي", color = KivoWhite.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
                Text(seasonName, color = KivoWhite, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(
                    "اجمع XP طول الأسبوع — الترتيب بيتصفّر كل موسم.",
                    color = KivoWhite.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
