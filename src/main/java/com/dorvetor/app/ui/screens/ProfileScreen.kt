/*
 * Renders the learner's identity card as one item of a lazy list. A rounded gradient box draws two
 * translucent decorative circles on a Canvas, then stacks on top of them the name and level row,
 * the mascot with the character's text, an XP summary with a progress bar, and two quick-action
 * buttons. Every value shown is read from the passed Me and KivoCharacter, and the card keeps no
 * state of its own. The two MutableState flags belong to the caller: the card only ever sets them
 * to true on a tap, so whatever reacts to them and resets them sits with the caller: ProfileScreen,
 * which lives in this file because the card is private, and whose dialogs lower them again.
 */
package com.dorvetor.app.ui.screens

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.Achievement
import com.dorvetor.app.data.KIVO_CHARACTERS
import com.dorvetor.app.data.KivoCharacter
import com.dorvetor.app.data.Me
import com.dorvetor.app.data.WeeklyDay
import com.dorvetor.app.data.characterById
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoChip
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.KivoProgressBar
import com.dorvetor.app.ui.components.KivoSecondaryButton
import com.dorvetor.app.ui.components.MascotAvatar
import com.dorvetor.app.ui.components.MascotMood
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.ScreenHeader
import com.dorvetor.app.ui.components.xpLabel
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoMintSoft
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow

@Composable
fun ProfileScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    onOpenNotebooks: () -> Unit,
    onOpenAddBook: () -> Unit,
) {
    val me = state.me ?: return
    val character = characterById(me.character)
    val base = Color(AndroidColor.parseColor(character.color))
    // The identity card only raises these; the dialogs below lower them.
    val showCharacters = remember { mutableStateOf(false) }
    val showGoal = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(KivoWarm)) {
        ScreenHeader(title = "البروفايل", subtitle = "مستواك، إنجازاتك، وإعداداتك.") {}

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ProfileIdentityCard(me, character, base, showCharacters, showGoal) }

            item { SectionTitle(Icons.Rounded.BarChart, "أرقامك") }
            item {
                val s = me.stats
                val tiles = listOf(
                    Triple("📚", "${s.books}", "كتب"),
                    Triple("✅", "${s.chaptersCompleted} / ${s.chaptersTotal}", "شباتر خلصت"),
                    Triple("🧠", "${s.quizzes}", "كويزات"),
                    Triple("💯", "${s.perfectQuizzes}", "كويز كامل"),
                    Triple("⏱", "%.1f س".format(s.focusHours), "فوكس"),
                    Triple("🔥", "${me.streak}", "يوم ورا بعض"),
                )
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    tiles.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { (emoji, value, label) -> StatTile(emoji, value, label, Modifier.weight(1f)) }
                        }
                    }
                }
            }

            item { SectionTitle(Icons.Rounded.CalendarMonth, "نشاط الأسبوع") }
            item { WeeklyActivity(me.weeklyActivity, me.stats.weeklyMinutes) }

            if (me.achievements.isNotEmpty()) {
                item { SectionTitle(Icons.Rounded.EmojiEvents, "الإنجازات") }
                items(me.achievements) { AchievementCard(it) }
            }

            item { SectionTitle(Icons.Rounded.Settings, "الإعدادات") }
            item {
                KivoCard {
                    SettingRow("🔊", "الصوت", me.soundOn) { vm.updateProfile(soundOn = it) }
                    SettingRow("🐢", "قلّل الحركة", me.reduceMotion) { vm.updateProfile(reduceMotion = it) }
                }
            }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    KivoSecondaryButton("كشاكيلي", onOpenNotebooks, Modifier.weight(1f), Icons.Rounded.EditNote)
                    KivoPrimaryButton("ارفع كتاب", onOpenAddBook, Modifier.weight(1f), icon = Icons.Rounded.Add)
                }
            }
            item {
                KivoSecondaryButton("تسجيل الخروج", { vm.logout() }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Rounded.Logout)
            }
        }
    }

    if (showCharacters.value) {
        CharacterDialog(
            current = me.character,
            onDismiss = { showCharacters.value = false },
            onPick = { id ->
                showCharacters.value = false
                vm.updateProfile(character = id)
            },
        )
    }
    if (showGoal.value) {
        GoalDialog(
            current = me.dailyGoalMinutes,
            onDismiss = { showGoal.value = false },
            onSave = { minutes ->
                showGoal.value = false
                vm.updateProfile(dailyGoalMinutes = minutes)
            },
        )
    }
}

@Composable
private fun StatTile(emoji: String, value: String, label: String, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(KivoWhite).padding(14.dp),
    ) {
        Text(emoji, fontSize = 18.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = KivoInk, style = MaterialTheme.typography.titleLarge, maxLines = 1)
        Text(label, color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
    }
}

/** A bar per day, scaled to the week's busiest day, with its minutes above and label below. */
@Composable
private fun WeeklyActivity(days: List<WeeklyDay>, weeklyMinutes: Int) {
    KivoCard {
        Text("$weeklyMinutes دقيقة الأسبوع ده", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        val max = days.maxOfOrNull { it.minutes }?.coerceAtLeast(1) ?: 1
        Row(Modifier.fillMaxWidth().height(130.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            days.forEach { day ->
                Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                    Text("${day.minutes}", color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(3.dp))
                    Box(
                        Modifier.fillMaxWidth().height((80f * day.minutes / max).dp.coerceAtLeast(4.dp))
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (day.minutes > 0) KivoPurple else KivoPurpleSoft),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(day.label, color = KivoInk, style = MaterialTheme.typography.labelSmall, maxLines = 1, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
private fun AchievementCard(a: Achievement) {
    KivoCard(contentPadding = PaddingValues(14.dp), color = if (a.unlocked) KivoMintSoft else KivoWhite) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a.icon.ifBlank { "🏅" }, fontSize = 24.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(a.title, color = KivoInk, style = MaterialTheme.typography.titleSmall)
                Text(a.description, color = KivoInkSoft, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            if (a.unlocked) PillTag("اتفتح", KivoMint, KivoWhite, "✓")
            else Text("${a.progress} / ${a.target}", color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
        }
        if (!a.unlocked) {
            Spacer(Modifier.height(8.dp))
            KivoProgressBar(progress = a.progress / a.target.toFloat(), height = 5.dp)
        }
    }
}

@Composable
private fun SettingRow(emoji: String, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Text(label, color = KivoInk, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = KivoPurple, checkedThumbColor = KivoWhite),
        )
    }
}

@Composable
private fun CharacterDialog(current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("اختار شخصيتك") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                KIVO_CHARACTERS.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(if (c.id == current) KivoPurpleSoft else KivoWhite)
                            .clickable { onPick(c.id) }
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MascotAvatar(c.id, size = 44.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(c.name, color = KivoInk, style = MaterialTheme.typography.titleSmall)
                            Text(c.tagline, color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                        if (c.id == current) Text("✓", color = KivoPurple)
                    }
                }
            }
        },
        containerColor = KivoWhite,
    )
}

@Composable
private fun GoalDialog(current: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    var goal by remember { mutableIntStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(goal) }) { Text("حفظ") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("هدفك اليومي") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GOAL_OPTIONS.forEach { (value, label) ->
                    KivoChip(label, goal == value, { goal = value }, Modifier.weight(1f))
                }
            }
        },
        containerColor = KivoWhite,
    )
}

/**
 * base seeds the background gradient; showCharacters and showGoal are written, never read, here.
 */
@Composable
private fun LazyItemScope.ProfileIdentityCard(
    me: Me,
    character: KivoCharacter,
    base: Color,
    showCharacters: MutableState<Boolean>,
    showGoal: MutableState<Boolean>,
) {
    // The gradient runs from base, through a colour lerp derives from base and KivoInk at
    // 0.35, to KivoInk. clip comes before background so both the gradient and the Canvas circles
    // take the 30dp rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(Brush.linearGradient(listOf(base, lerp(base, KivoInk, 0.35f), KivoInk)))
    ) {
        // The Canvas is drawn first, so the Column below paints over it. Sizes are fractions of
        // the card: on a 360px-wide card the first circle has radius about 130px and is centred
        // near (342, 5% of height), partly outside the clipped edge.
        Canvas(Modifier.matchParentSize()) {
            drawCircle(KivoWhite.copy(alpha = 0.08f), radius = size.width * 0.36f, center = Offset(size.width * 0.95f, size.height * 0.05f))
            drawCircle(KivoYellow.copy(alpha = 0.18f), radius = size.width * 0.20f, center = Offset(size.width * 0.04f, size.height * 0.90f))
        }
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name column all width left after the PillTag, so a long
                // name is cut to one ellipsized line instead of pushing the tag off.
                Column(Modifier.weight(1f)) {
                    Text(
                        me.name,
                        style = MaterialTheme.typography.headlineMedium,
                        color = KivoWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // ifBlank also catches whitespace-only values, so an empty or "  " university
                    // shows "KIVO learner".
                    Text(me.university.ifBlank { "KIVO learner" }, style = MaterialTheme.typography.bodySmall, color = KivoWhite.copy(alpha = 0.70f))
                }
                // The label joins level and title, for example level 3 gives "Lv 3 · " followed by
                // levelTitle.
                PillTag("Lv ${me.level} · ${me.levelTitle}", KivoWhite.copy(alpha = 0.17f), KivoWhite, "⭐️")
            }

            Spacer(Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 118dp circle around a 110dp mascot leaves a 4dp translucent ring on each side.
                Box(
                    Modifier
                        .size(118.dp)
                        .clip(CircleShape)
                        .background(KivoWhite.copy(alpha = 0.13f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Arguments are positional; motion is on unless me.reduceMotion is set, and
                    // the growth stage comes from me.characterMeta.
                    KivoMascot(
                        me.character,
                        110.dp,
                        Modifier,
                        MascotMood.Happy,
                        me.characterMeta.stage,
                        !me.reduceMotion,
                        false,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // Name, tagline and quote come from the character argument, while the mascot
                    // above draws me.character, so the two come from different inputs.
                    Text(character.name, style = MaterialTheme.typography.titleMedium, color = KivoWhite)
                    Text(character.tagline, style = MaterialTheme.typography.bodySmall, color = KivoWhite.copy(alpha = 0.72f))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "«${character.quote}»",
                        style = MaterialTheme.typography.bodySmall,
                        color = KivoWhite.copy(alpha = 0.90f),
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted Spacer pushes the remaining-XP text to the row's far end.
                Text(xpLabel(me.xpTotal), style = MaterialTheme.typography.titleMedium, color = KivoWhite)
                Spacer(Modifier.weight(1f))
                // Remaining XP is xpForNext minus xpIntoLevel: 500 and 320 give 180 toward level
                // level + 1. coerceAtLeast(0) shows 0 rather than a negative number when
                // xpIntoLevel already exceeds xpForNext.
                Text(
                    "باقي ${(me.xpForNext - me.xpIntoLevel).coerceAtLeast(0)} للمستوى ${me.level + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = KivoWhite.copy(alpha = 0.68f),
                )
            }
            Spacer(Modifier.height(7.dp))
            // The bar is driven only by me.progress, independent of the two XP numbers shown above
            // it.
            KivoProgressBar(
                progress = me.progress,
                height = 8.dp,
                trackColor = KivoWhite.copy(alpha = 0.18f),
                brush = Brush.horizontalGradient(listOf(KivoYellow, KivoCoral)),
            )

            // Quick actions: change character and daily goal.
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons sit in weight(1f) boxes, so they split the width equally around the
                // 8dp gap.
                Box(Modifier.weight(1f)) {
                    // Modifier order matters: clip before background and clickable keeps the
                    // ripple inside the rounded shape, and padding after clickable makes the whole
                    // padded area tappable.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(KivoWhite.copy(alpha = 0.14f))
                            .clickable { showCharacters.value = true }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("🔄", fontSize = 13.sp)
                        Spacer(Modifier.width(5.dp))
                        Text(
                            "غيّر الشخصية",
                            style = MaterialTheme.typography.labelLarge,
                            color = KivoWhite,
                        )
                    }
                }
                Box(Modifier.weight(1f)) {
                    // Same layout as the character button, but it raises showGoal and labels
                    // itself with me.dailyGoalMinutes.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(KivoWhite.copy(alpha = 0.14f))
                            .clickable { showGoal.value = true }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("🎯", fontSize = 13.sp)
                        Spacer(Modifier.width(5.dp))
                        Text(
                            "هدف ${me.dailyGoalMinutes} د",
                            style = MaterialTheme.typography.labelLarge,
                            color = KivoWhite,
                        )
                    }
                }
            }
        }
    }
}
