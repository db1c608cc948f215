/*
 * Renders the learner's identity card as one item of a lazy list. A rounded gradient box draws two
 * translucent decorative circles on a Canvas, then stacks on top of them the name and level row,
 * the mascot with the character's text, an XP summary with a progress bar, and two quick-action
 * buttons. Every value shown is read from the passed Me and KivoCharacter, and the card keeps no
 * state of its own. The two MutableState flags belong to the caller: the card only ever sets them
 * to true on a tap, so whatever reacts to them and resets them sits with the caller.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.data.KivoCharacter
import com.dorvetor.app.data.Me
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.KivoProgressBar
import com.dorvetor.app.ui.components.MascotMood
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.xpLabel
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow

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
    // The gradient runs from base, through a colour lerpColor derives from base and KivoInk at
    // 0.35, to KivoInk. clip comes before background so both the gradient and the Canvas circles
    // take the 30dp rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(Brush.linearGradient(listOf(base, lerpColor(base, KivoInk, 0.35f), KivoInk)))
    ) {
        // The Canvas is drawn first, so the Column below paints over it. Sizes are fractions of
        // the card: on a 360px-wide card the first circle has radius about 130px and is centred
        // near (342, 5% of height), partly outside the clipped edge.
        Canvas(Modifier.fillMaxSize()) {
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
