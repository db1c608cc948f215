/*
 * Draws an animated cartoon character on a Compose Canvas and offers a circular avatar variant
 * with optional level and emoji badges. KivoMascot looks up the character's colours, runs a random
 * blink loop and two infinite float animations, and turns them into a vertical bob and a small
 * rotation. It then calls drawMascot inside a fixed 220-unit art space. drawMascot paints in
 * layers: shadow, rear accessories, ears, body, arms, eyes, brows, muzzle, mouth, stage
 * accessories and sleep marks, with each later shape covering earlier ones. The small DrawScope
 * helpers supply the shared cheek, arc-eye and star shapes.
 */
package com.dorvetor.app.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.data.characterById
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Converts a colour string to a Compose Color through the platform parser, which throws
 * IllegalArgumentException for strings it cannot read, so both character colour fields must be in
 * a format it accepts.
 */
private fun parse(hex: String) = Color(AndroidColor.parseColor(hex))

/**
 * The core Kivo character engine. Each character kind is drawn as vector art
 * from rounded shapes, curves, gradients and strokes.
 * Animated with bobbing, blinking, a gentle sway and a faster celebration dance.
 */
@Composable
fun KivoMascot(
    characterId: String,
    size: Dp,
    modifier: Modifier = Modifier,
    mood: MascotMood = MascotMood.Idle,
    stage: String = "starter",
    animate: Boolean = true,
    showShadow: Boolean = true,
    reduceMotion: Boolean = false,
) {
    // The same lookup is repeated inside drawMascot to read the kind, so both calls see the same
    // character for a given characterId.
    val character = characterById(characterId)
    // base and accent are the only per-character colours; drawMascot derives every lighter or
    // darker shade from them.
    val base = parse(character.color)
    val accent = parse(character.accent)

    // Blinking at random intervals.
    var blinking by remember(characterId) { mutableStateOf(false) }
    // Keyed on characterId and mood, so changing either cancels the running loop and starts a new
    // one; the reset below keeps eyes from staying shut across that restart.
    LaunchedEffect(characterId, mood) {
        blinking = false
        // If this condition is false, the effect only resets blinking and ends, leaving the eyes
        // open for as long as the keys stay the same.
        if (animate && !reduceMotion && mood != MascotMood.Sleepy) {
            // The loop never exits on its own; it stops only when Compose cancels the effect,
            // either because a key changes or because the mascot leaves composition.
            while (true) {
                // nextLong's upper bound is exclusive, so the pause between blinks is 2400 to 5199
                // ms.
                delay(Random.nextLong(2400, 5200))
                blinking = true
                // The eyes stay shut for 120 ms, which is enough for one or two frames of the
                // blink line drawn by drawMascot.
                delay(120)
                blinking = false
            }
        }
    }

    // Both animations below share this transition and run as long as the composable is shown.
    val infinite = rememberInfiniteTransition(label = "mascot")
    // floatProgress moves 0 to 1 and back with Reverse, taking 480 ms per leg for Celebrate and
    // 2300 ms otherwise. A mood change therefore changes the bob speed, and the value is also
    // passed on as the legend shimmer clock.
    val floatProgress by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(
            tween(if (mood == MascotMood.Celebrate) 480 else 2300, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "float",
    )
    // danceProgress swings from -1 to 1 and back every 520 ms whatever the mood; only its scale
    // below depends on the mood.
    val danceProgress by infinite.animateFloat(
        -1f,
        1f,
        infiniteRepeatable(tween(520, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "dance",
    )
    // amp is the bob height in art units before scaling: 0 with reduceMotion, 8 for Celebrate, 3.4
    // otherwise.
    val amp = if (reduceMotion) 0f else if (mood == MascotMood.Celebrate) 8f else 3.4f
    // Maps progress 0..1 onto -amp..+amp. For example, Celebrate at floatProgress 0.75 gives
    // (0.25)*2*8 = 4 units downward, and Idle at 0 gives -3.4 units (upward).
    val dy = (floatProgress - 0.5f) * 2f * amp
    // Celebrate without reduceMotion rocks ±4.5 degrees; every other case, including reduceMotion,
    // keeps a faint ±0.6 degree sway.
    val rot = if (mood == MascotMood.Celebrate && !reduceMotion) danceProgress * 4.5f else (danceProgress * 0.6f)

    Canvas(modifier = modifier.size(size)) {
        // All art coordinates assume a 220×220 square, so s maps 220 units onto the canvas's
        // shorter side. A 330 px canvas gives s = 1.5, for example, and a non-square canvas leaves
        // the extra length on its longer side empty.
        val s = this.size.minDimension / 220f
        // Scaling about the origin keeps art coordinate (0,0) at the canvas's top-left, so the
        // nested rotate pivot and translate values below are in art units.
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            // The pivot (110, 140) is the horizontal centre of the art and lies inside the body's
            // lower half, so the sway tilts the body around its lower centre.
            rotate(rot, pivot = Offset(110f, 140f)) {
                // The bob is applied in art units inside the scale, so the pixel distance grows
                // with the canvas. The shadow also moves, because drawMascot paints it inside this
                // translate.
                translate(left = 0f, top = dy) {
                    // blinking, floatProgress and danceProgress are read inside this draw block,
                    // so each animation frame and each blink toggle triggers a redraw.
                    drawMascot(
                        characterId = characterId,
                        base = base,
                        accent = accent,
                        mood = mood,
                        stage = stage,
                        blinking = blinking,
                        showShadow = showShadow,
                        animationTick = floatProgress,
                        reduceMotion = reduceMotion,
                    )
                }
            }
        }
    }
}

/** Compact avatar that clips the character to a circle and overlays level / emoji badges. */
@Composable
fun MascotAvatar(
    characterId: String,
    size: Dp,
    modifier: Modifier = Modifier,
    level: Int? = null,
    stage: String = "starter",
    emojiBadge: String? = null,
) {
    // The character here is used only for its base colour, which tints the circular backdrop at
    // 16% alpha.
    val character = characterById(characterId)
    val base = parse(character.color)
    // The outer Box layers its children: the clipped circle with the mascot first, then the level
    // pill, then the emoji on top.
    Box(modifier = modifier
        .size(size)) {
        // The clip crops any art that pokes past the circle, such as ears or a crown.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(base.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The padding is applied before KivoMascot adds its own size, so the mascot takes 0.9
            // + 2×0.02 = 0.94 of the avatar and is centred in the circle. It is fixed to Idle,
            // with no blink loop and no shadow.
            KivoMascot(
                characterId = characterId,
                size = size * 0.9f,
                modifier = Modifier.padding(size * 0.02f),
                mood = MascotMood.Idle,
                stage = stage,
                animate = false,
                showShadow = false,
            )
        }
        // The level pill hangs 6% of the avatar size below its bottom edge and draws over the
        // circle.
        if (level != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = size * 0.06f)
                    .clip(CircleShape)
                    .background(KivoPurple)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                // The font scales with the avatar's dp value and is clamped to 8–12 sp. A 48 dp
                // avatar gives 9.6 sp, and an 80 dp avatar would give 16 sp, so it is capped at 12
                // sp.
                Text(
                    "L$level",
                    color = KivoWhite,
                    fontSize = (0.2f * size.value).coerceIn(8f, 12f).sp,
                )
            }
        }
        // The emoji sits at the top-right corner and scales at 0.28 per dp, clamped to 10–18 sp; a
        // 48 dp avatar gives 13.44 sp.
        if (emojiBadge != null) {
            Text(
                emojiBadge,
                modifier = Modifier.align(Alignment.TopEnd),
                fontSize = (0.28f * size.value).coerceIn(10f, 18f).sp,
            )
        }
    }
}

// ---------- Vector art ----------

private fun DrawScope.drawMascot(
    characterId: String,
    base: Color,
    accent: Color,
    mood: MascotMood,
    stage: String,
    blinking: Boolean,
    showShadow: Boolean,
    animationTick: Float,
    reduceMotion: Boolean,
) {
    // kind selects which shapes are drawn. A kind not matched by any branch still gets the default
    // body, arms, eyes and mood mouth, but no ears, muzzle or rear accessories.
    val kind = characterById(characterId).kind
    // The palette shades come from lerp toward white or ink: light is 36% of the way to white,
    // dark is 20% toward ink, and cream is 78% toward white.
    val light = lerp(base, KivoWhite, 0.36f)
    val dark = lerp(base, KivoInk, 0.20f)
    val cream = lerp(base, KivoWhite, 0.78f)
    val ink = KivoInk
    val cheekC = accent

    // Ground shadow
    if (showShadow) {
        // The shadow is centred on x = 110, spanning 54..166, and sits at y 196..210, just under
        // the body's lowest point at 198.
        drawOval(
            color = KivoInk.copy(alpha = 0.09f),
            topLeft = Offset(54f, 196f),
            size = Size(112f, 14f),
        )
    }

    // ---- Accessories drawn BEHIND the body ----
    when (kind) {
        "cat" -> {
            // curling tail
            rotate(-18f, pivot = Offset(168f, 160f)) {
                // The tail oval and its shading are rotated together about (168, 160), so moving
                // the pivot moves both.
                drawOval(base, topLeft = Offset(148f, 148f), size = Size(54f, 17f))
                drawOval(dark.copy(alpha = 0.25f), topLeft = Offset(150f, 151f), size = Size(20f, 11f))
            }
        }
        "fox" -> {
            // The fox tail base uses a shade only 8% toward ink, while the cream tip is drawn on
            // its own rotation so it angles away from the base.
            drawOval(lerp(base, KivoInk, 0.08f), topLeft = Offset(145f, 140f), size = Size(62f, 26f))
            // The -22 degree turn about (170, 154) sets the tip's angle relative to the unrotated
            // base oval.
            rotate(-22f, pivot = Offset(170f, 154f)) {
                drawOval(cream, topLeft = Offset(178f, 143f), size = Size(28f, 20f))
            }
        }
        "plant" -> {
            // leaves at the sides
            rotate(-35f, pivot = Offset(78f, 165f)) {
                // The two side leaves are drawn at different angles, sizes and shades, so they are
                // not mirror images of each other.
                drawOval(dark.copy(alpha = 0.95f), topLeft = Offset(46f, 154f), size = Size(58f, 24f))
            }
            rotate(32f, pivot = Offset(145f, 172f)) {
                // This rotation is separate from the left leaf's; each leaf turns about its own
                // pivot.
                drawOval(base, topLeft = Offset(136f, 160f), size = Size(56f, 24f))
            }
        }
    }

    // ---- Ears / crests / antenna behind the body ----
    when (kind) {
        "cat" -> {
            // The left and right paths mirror each other about x = 110, so each left x plus its
            // matching right x equals 220; the fox, owl, eyes, cheeks and whiskers follow the same
            // rule.
            val left = Path().apply {
                moveTo(66f, 83f); lineTo(60f, 40f); lineTo(100f, 68f); close()
            }
            val right = Path().apply {
                moveTo(154f, 83f); lineTo(160f, 40f); lineTo(120f, 68f); close()
            }
            // The ears are drawn before the body, so their lower corners at y 83 are hidden behind
            // the body top at y 64..83.
            drawPath(left, base); drawPath(right, base)
            // The inner ears are smaller triangles nested inside the outer ones and drawn at 55%
            // accent over them.
            val li = Path().apply { moveTo(72f, 76f); lineTo(68f, 52f); lineTo(92f, 68f); close() }
            val ri = Path().apply { moveTo(148f, 76f); lineTo(152f, 52f); lineTo(128f, 68f); close() }
            drawPath(li, accent.copy(alpha = 0.55f)); drawPath(ri, accent.copy(alpha = 0.55f))
        }
        "fox" -> {
            val left = Path().apply {
                moveTo(63f, 84f); lineTo(54f, 34f); lineTo(100f, 68f); close()
            }
            val right = Path().apply {
                moveTo(157f, 84f); lineTo(166f, 34f); lineTo(120f, 68f); close()
            }
            drawPath(left, dark); drawPath(right, dark)
            val li = Path().apply { moveTo(67f, 77f); lineTo(62f, 48f); lineTo(91f, 68f); close() }
            val ri = Path().apply { moveTo(153f, 77f); lineTo(158f, 48f); lineTo(129f, 68f); close() }
            drawPath(li, accent.copy(alpha = 0.85f)); drawPath(ri, accent.copy(alpha = 0.85f))
        }
        "owl" -> {
            val left = Path().apply { moveTo(74f, 76f); lineTo(66f, 48f); lineTo(94f, 66f); close() }
            val right = Path().apply { moveTo(146f, 76f); lineTo(154f, 48f); lineTo(126f, 66f); close() }
            drawPath(left, dark); drawPath(right, dark)
        }
        "plant" -> {
            // stem
            drawLine(dark, Offset(110f, 80f), Offset(110f, 48f), 5f, cap = StrokeCap.Round)
            // two big leaves on top
            rotate(-32f, pivot = Offset(98f, 46f)) {
                drawOval(base, topLeft = Offset(72f, 34f), size = Size(50f, 25f))
                drawLine(light, Offset(76f, 46f), Offset(118f, 46f), 2f)
            }
            rotate(28f, pivot = Offset(124f, 58f)) {
                drawOval(dark, topLeft = Offset(118f, 46f), size = Size(48f, 24f))
                drawLine(light.copy(alpha = 0.7f), Offset(122f, 58f), Offset(162f, 58f), 2f)
            }
        }
        "robot" -> {
            // antenna
            drawLine(dark, Offset(110f, 86f), Offset(110f, 48f), 5f, cap = StrokeCap.Round)
            drawCircle(accent.copy(alpha = 0.22f), radius = 15f, center = Offset(110f, 44f))
            drawCircle(accent, radius = 8f, center = Offset(110f, 44f))
            drawCircle(KivoWhite.copy(alpha = 0.8f), radius = 2.5f, center = Offset(108f, 42f))
        }
    }

    // ---- Body ----
    if (kind == "robot") {
        // The robot body is a rounded square, and its gradient runs from light at y 78 to base at
        // y 196.
        drawRoundRect(
            topLeft = Offset(50f, 74f),
            brush = Brush.verticalGradient(listOf(light, base), 78f, 196f),
            size = Size(120f, 122f),
            cornerRadius = CornerRadius(44f, 44f),
        )
        // panel seams
        drawRoundRect(dark.copy(alpha = 0.28f), topLeft = Offset(50f, 74f), size = Size(120f, 122f),
            cornerRadius = CornerRadius(44f, 44f), style = Stroke(width = 3f))
        // chest orb
        drawCircle(accent, radius = 7f, center = Offset(110f, 174f))
        drawCircle(accent.copy(alpha = 0.3f), radius = 13f, center = Offset(110f, 174f))
    } else {
        // The four cubic segments trace an egg-like outline from the left edge clockwise: the top
        // at y 64, the right edge at x 172, the bottom at y 198, then back to the start. Its
        // widest point is at y 130.
        val body = Path().apply {
            moveTo(48f, 130f)
            // The control points keep each segment's end tangent level with the next start, so the
            // outline has no visible corners.
            cubicTo(48f, 80f, 78f, 64f, 110f, 64f)
            cubicTo(142f, 64f, 172f, 80f, 172f, 130f)
            cubicTo(172f, 176f, 148f, 198f, 110f, 198f)
            cubicTo(72f, 198f, 48f, 176f, 48f, 130f)
            close()
        }
        // The gradient's start and end match the body's top and bottom (64 and 198), so the full
        // light-to-base ramp covers exactly the body's height.
        drawPath(
            body,
            brush = Brush.verticalGradient(listOf(light, base), startY = 64f, endY = 198f),
        )
        // belly
        drawOval(cream.copy(alpha = 0.42f), topLeft = Offset(77f, 134f), size = Size(66f, 54f))
    }

    // ---- Owl wings and belly ----
    if (kind == "owl") {
        // wings
        rotate(-14f, pivot = Offset(58f, 130f)) {
            // The wings are drawn after the body, so they overlap its sides; each wing tilts 14
            // degrees about a pivot on its own side, so the tilts mirror each other.
            drawOval(dark, topLeft = Offset(34f, 104f), size = Size(38f, 80f))
        }
        rotate(14f, pivot = Offset(162f, 130f)) {
            drawOval(dark, topLeft = Offset(148f, 104f), size = Size(38f, 80f))
        }
        // cream belly
        drawOval(cream, topLeft = Offset(84f, 128f), size = Size(52f, 55f))
    }

    // ---- Arms ----
    val armsUp = mood == MascotMood.Celebrate || mood == MascotMood.Happy
    // Owls skip arms because their wings take that place; every other kind, including unmatched
    // ones, gets arms.
    if (kind != "owl") {
        if (armsUp) {
            // The raised arms are thick round-capped lines from the shoulders up and outward, with
            // hand circles just past each line's end.
            drawLine(lerp(base, KivoInk, 0.06f), Offset(64f, 150f), Offset(42f, 112f), 12f, cap = StrokeCap.Round)
            drawLine(lerp(base, KivoInk, 0.06f), Offset(156f, 150f), Offset(178f, 112f), 12f, cap = StrokeCap.Round)
            drawCircle(light, radius = 9f, center = Offset(41f, 108f))
            drawCircle(light, radius = 9f, center = Offset(179f, 108f))
        } else {
            // The resting arms are just two circles at the body's sides.
            drawCircle(lerp(base, KivoInk, 0.05f), radius = 10f, center = Offset(50f, 154f))
            drawCircle(lerp(base, KivoInk, 0.05f), radius = 10f, center = Offset(170f, 154f))
        }
    }

    // ---- Eyes ----
    val eyeY = if (kind == "owl") 116f else 112f
    // Owl eyes sit 4 units lower and 2 units closer to the centre than other kinds, so they fit
    // inside the larger eye discs.
    val leftEyeC = if (kind == "owl") Offset(90f, eyeY) else Offset(88f, eyeY)
    val rightEyeC = if (kind == "owl") Offset(130f, eyeY) else Offset(132f, eyeY)

    // Owl gets big cream eye discs with a thin outline
    if (kind == "owl") {
        // The discs have a radius of 25, so they need the owl's eye spacing of 40. With the
        // 44-unit spacing of other kinds they would not overlap the same way.
        drawCircle(cream, radius = 25f, center = leftEyeC)
        drawCircle(cream, radius = 25f, center = rightEyeC)
        drawCircle(dark.copy(alpha = 0.18f), radius = 25f, center = leftEyeC, style = Stroke(2f))
        drawCircle(dark.copy(alpha = 0.18f), radius = 25f, center = rightEyeC, style = Stroke(2f))
    }
    // The visor spans x 73..147 and y 90..150, so both eye centres at y 112 fall inside it. The
    // eyes are drawn after it, so they stay on top.
    if (kind == "robot") {
        // eye visor
        drawRoundRect(
            color = Color(0xFF2C2A3E),
            topLeft = Offset(73f, 90f),
            size = Size(74f, 60f),
            cornerRadius = CornerRadius(22f, 22f),
        )
        // The outline is drawn as a stroke over the same rectangle as the fill, so the two must
        // keep matching sizes.
        drawRoundRect(
            color = accent.copy(alpha = 0.35f),
            topLeft = Offset(73f, 90f),
            size = Size(74f, 60f),
            cornerRadius = CornerRadius(22f, 22f),
            style = Stroke(1.5f),
        )
    }

    val sleepy = mood == MascotMood.Sleepy
    val happyEyes = mood == MascotMood.Happy || mood == MascotMood.Celebrate
    // Eye states have a fixed priority: sleepy, then happy, then blink, then open. A blink
    // therefore never shows on a Happy or Celebrate face, and a Sleepy face never starts the blink
    // loop. Robot eyes take the accent color so they show against the dark visor.
    val eyeInk = if (kind == "robot") accent else ink
    // Sleepy eyes pass flip = true, so drawArcPath bends them downward, while happy eyes pass
    // false and bend upward.
    if (sleepy) {
        drawArcPath(leftEyeC, 9f, true, eyeInk)
        drawArcPath(rightEyeC, 9f, true, eyeInk)
    } else if (happyEyes) {
        // Happy arcs are moved down 2 units, and drawArcPath adds 3 more to their ends, so their
        // ends sit 5 below the eye centre.
        drawArcPath(leftEyeC.copy(y = leftEyeC.y + 2f), 9f, false, eyeInk)
        drawArcPath(rightEyeC.copy(y = rightEyeC.y + 2f), 9f, false, eyeInk)
    } else if (blinking) {
        // A blink replaces each pupil with an 18-unit line of width 4 across the eye centre.
        drawLine(eyeInk, Offset(leftEyeC.x - 9f, leftEyeC.y), Offset(leftEyeC.x + 9f, leftEyeC.y), 4f, cap = StrokeCap.Round)
        drawLine(eyeInk, Offset(rightEyeC.x - 9f, rightEyeC.y), Offset(rightEyeC.x + 9f, rightEyeC.y), 4f, cap = StrokeCap.Round)
    } else {
        // The pupil radius differs by kind: 8 on the owl's large discs, 6 inside the robot visor,
        // and 7.6 otherwise.
        val pupil = if (kind == "owl") 8f else if (kind == "robot") 6f else 7.6f
        drawCircle(eyeInk, radius = pupil, center = leftEyeC)
        drawCircle(eyeInk, radius = pupil, center = rightEyeC)
        // The highlight sits 2.2 units left of and 2.5 units above the pupil centre on both eyes,
        // so both catch light from the same side.
        drawCircle(KivoWhite.copy(alpha = 0.92f), radius = 2.4f, center = Offset(leftEyeC.x - 2.2f, leftEyeC.y - 2.5f))
        drawCircle(KivoWhite.copy(alpha = 0.92f), radius = 2.4f, center = Offset(rightEyeC.x - 2.2f, rightEyeC.y - 2.5f))
    }

    // Focused / Sad brows
    if (mood == MascotMood.Focused || mood == MascotMood.Sad) {
        // Both brows use the left eye's y, which is valid only because both eyes share eyeY. For a
        // non-owl, browY is 112 - 15 = 97.
        val browY = leftEyeC.y - 15f
        // Focused lowers the brow's inner end by 5 and Sad raises it by 3 relative to the outer
        // end. For example, the non-owl left brow runs from (77, 100) to (98, 102) when Focused
        // and to (98, 97) when Sad.
        drawLine(ink.copy(alpha = 0.55f), Offset(leftEyeC.x - 11f, browY + 3f), Offset(leftEyeC.x + 10f, browY + if (mood == MascotMood.Sad) 0f else 5f), 3f, cap = StrokeCap.Round)
        drawLine(ink.copy(alpha = 0.55f), Offset(rightEyeC.x - 10f, browY + if (mood == MascotMood.Sad) 0f else 5f), Offset(rightEyeC.x + 11f, browY + 3f), 3f, cap = StrokeCap.Round)
    }

    // ---- Muzzle / beak / mouth ----
    when (kind) {
        "cat" -> {
            // The muzzle is drawn after the eyes and brows but before the mood mouth, so the mouth
            // line lies on the cream.
            drawOval(cream, topLeft = Offset(84f, 126f), size = Size(52f, 33f))
            // little triangle nose
            val nose = Path().apply { moveTo(104f, 133f); lineTo(116f, 133f); lineTo(110f, 140f); close() }
            drawPath(nose, accent)
            // cheeks
            cheek(75f, 140f, cheekC)
            cheek(145f, 140f, cheekC)
            // whiskers
            val wc = ink.copy(alpha = 0.30f)
            // Each side has three whiskers fanning from the muzzle edge at 84 or 136, angled up,
            // level and down.
            drawLine(wc, Offset(84f, 136f), Offset(58f, 130f), 1.8f, cap = StrokeCap.Round)
            drawLine(wc, Offset(84f, 141f), Offset(56f, 141f), 1.8f, cap = StrokeCap.Round)
            drawLine(wc, Offset(84f, 146f), Offset(58f, 152f), 1.8f, cap = StrokeCap.Round)
            drawLine(wc, Offset(136f, 136f), Offset(162f, 130f), 1.8f, cap = StrokeCap.Round)
            drawLine(wc, Offset(136f, 141f), Offset(164f, 141f), 1.8f, cap = StrokeCap.Round)
            drawLine(wc, Offset(136f, 146f), Offset(162f, 152f), 1.8f, cap = StrokeCap.Round)
        }
        "fox" -> {
            drawOval(cream, topLeft = Offset(82f, 124f), size = Size(56f, 38f))
            // The fox snout is an ink triangle, whereas the cat nose uses the accent colour.
            val snout = Path().apply { moveTo(103f, 132f); lineTo(117f, 132f); lineTo(110f, 140f); close() }
            drawPath(snout, ink)
            cheek(76f, 140f, cheekC)
            cheek(144f, 140f, cheekC)
        }
        "owl" -> {
            // beak
            val beak = Path().apply { moveTo(102f, 124f); lineTo(118f, 124f); lineTo(110f, 139f); close() }
            // The beak has a fixed colour rather than one derived from the character, so it looks
            // the same on every owl.
            drawPath(beak, Color(0xFFFFB55C))
            cheek(74f, 145f, cheekC)
            cheek(146f, 145f, cheekC)
        }
        "plant" -> {
            // cheeks and small dots below them
            cheek(76f, 142f, cheekC)
            cheek(144f, 142f, cheekC)
            drawCircle(cheekC.copy(alpha = 0.45f), radius = 2.2f, center = Offset(94f, 152f))
            drawCircle(cheekC.copy(alpha = 0.45f), radius = 2.2f, center = Offset(104f, 156f))
            drawCircle(cheekC.copy(alpha = 0.45f), radius = 2.2f, center = Offset(126f, 152f))
        }
        "robot" -> {
            // tiny mouth grille
            drawRoundRect(accent, topLeft = Offset(101f, 136f), size = Size(18f, 4f), cornerRadius = CornerRadius(2f, 2f))
        }
    }

    // Mouth line for mood
    val mouthY = when (kind) {
        "cat" -> 142f; "fox" -> 142f; "owl" -> 144f; "robot" -> 144f; else -> 142f
    }
    // mouthY is 144 for owl and robot and 142 for every other kind. The Celebrate, Sad, Happy and
    // Sleepy mouths are drawn for every kind, including robots, and only the else branch differs
    // by kind.
    when (mood) {
        MascotMood.Celebrate -> {
            // The open mouth spans 97..123 and mouthY-2..mouthY+17; the accent oval in its lower
            // half reads as a tongue.
            drawRoundRect(ink, topLeft = Offset(97f, mouthY - 2f), size = Size(26f, 19f), cornerRadius = CornerRadius(10f, 10f))
            drawOval(accent, topLeft = Offset(103f, mouthY + 9f), size = Size(14f, 7f))
        }
        MascotMood.Sad -> {
            // The control point sits 8 units above the endpoints, so the curve peaks 4 units above
            // them and forms a frown.
            val curve = Path().apply {
                moveTo(98f, mouthY + 5f)
                quadraticBezierTo(110f, mouthY - 3f, 122f, mouthY + 5f)
            }
            drawPath(curve, ink, style = Stroke(3.2f, cap = StrokeCap.Round))
        }
        MascotMood.Sleepy -> {
            drawCircle(ink.copy(alpha = 0.6f), radius = 3.4f, center = Offset(110f, mouthY + 2f), style = Stroke(2f))
        }
        MascotMood.Happy -> {
            // The control point is 12 units below the endpoints, so the smile dips 6 units at its
            // centre; Happy also adds two blush dots.
            val curve = Path().apply {
                moveTo(97f, mouthY)
                quadraticBezierTo(110f, mouthY + 12f, 123f, mouthY)
            }
            drawPath(curve, ink, style = Stroke(3.4f, cap = StrokeCap.Round))
            // blush
            drawCircle(cheekC.copy(alpha = 0.7f), radius = 3f, center = Offset(90f, 149f))
            drawCircle(cheekC.copy(alpha = 0.7f), radius = 3f, center = Offset(130f, 149f))
        }
        else -> {
            // This branch covers Idle, Focused and any other mood with no case above. For the
            // robot it draws a flat bar just under the grille, while other kinds get a shallow
            // curve.
            if (kind == "robot") {
                drawRoundRect(accent, topLeft = Offset(100f, mouthY - 3f), size = Size(20f, 3.4f), cornerRadius = CornerRadius(2f, 2f))
            } else {
                // The control point is 7 below the endpoints, so this resting mouth dips 3.5
                // units, about half the Happy curve.
                val line = Path().apply {
                    moveTo(99f, mouthY)
                    quadraticBezierTo(110f, mouthY + 7f, 121f, mouthY)
                }
                drawPath(line, ink, style = Stroke(2.8f, cap = StrokeCap.Round))
            }
        }
    }

    // ---- Evolution accessories ----
    if (stage == "explorer" || stage == "legend" || stage == "scholar") {
        // scarf
        val scarf = Path().apply {
            // The stage checks build on each other: explorer gets the scarf, scholar gets the
            // scarf plus monocle and stars, and legend gets all of those plus a crown. Any other
            // stage string, such as the starter default, gets none.
            moveTo(64f, 166f)
            quadraticBezierTo(110f, 180f, 156f, 166f)
        }
        drawPath(scarf, accent, style = Stroke(12f, cap = StrokeCap.Round))
        // scarf tail
        val tail = Path().apply { moveTo(146f, 172f); lineTo(162f, 190f); lineTo(150f, 188f); close() }
        drawPath(tail, accent)
        // This small lighter dot near the scarf's left end is drawn at 35% toward white from the
        // accent.
        drawCircle(lerp(accent, KivoWhite, 0.35f), radius = 3.5f, center = Offset(70f, 169f))
    }
    // The monocle ring sits at (88, 160), under the left eye and on the scarf line, not over the
    // eye itself.
    if (stage == "scholar" || stage == "legend") {
        // monocle + sparkles
        drawCircle(accent, radius = 5f, center = Offset(88f, 160f), style = Stroke(2f))
        drawStar(Offset(56f, 100f), 5f, accent.copy(alpha = 0.8f))
        drawStar(Offset(166f, 86f), 4f, accent.copy(alpha = 0.7f))
    }
    // The crown sits at y 20..44, above the body top at 64, so on an owl it floats above the ear
    // tips at 48.
    if (stage == "legend") {
        // crown
        val crown = Path().apply {
            // The crown outline has three peaks, at x 90, 110 and 130, with the tallest in the
            // centre at y 20 and dips at y 38 between them.
            moveTo(84f, 44f); lineTo(90f, 26f); lineTo(101f, 38f); lineTo(110f, 20f)
            lineTo(119f, 38f); lineTo(130f, 26f); lineTo(136f, 44f); close()
        }
        drawPath(crown, KivoYellow)
        // The fill and the stroke use the same path, so the outline always matches the crown's
        // shape.
        drawPath(crown, Color(0xFFC89B33), style = Stroke(1.6f))
        drawCircle(KivoCoral, radius = 2.5f, center = Offset(110f, 35f))
        // shimmering particles
        val shimmer = (sin(PI.toFloat() * animationTick * 2f) * 0.5f + 0.5f)
        // shimmer completes one sine cycle as animationTick goes from 0 to 1 and sets alpha to 0.5
        // plus up to 0.4. At tick 0 alpha is 0.7, at 0.25 it is 0.9, and at 0.75 it is 0.5. With
        // reduceMotion these two stars are left out entirely.
        if (!reduceMotion) {
            drawStar(Offset(86f, 120f), 4f, KivoWhite.copy(alpha = 0.5f + shimmer * 0.4f))
            drawStar(Offset(140f, 104f), 3.5f, KivoYellow.copy(alpha = 0.5f + shimmer * 0.4f))
        }
    }

    // Sleepy z's
    if (mood == MascotMood.Sleepy) {
        // Each Z is drawn as three strokes: a top bar, a diagonal back to the lower left, and a
        // bottom bar.
        drawLine(ink.copy(alpha = 0.45f), Offset(156f, 78f), Offset(166f, 78f), 2.4f, cap = StrokeCap.Round)
        drawLine(ink.copy(alpha = 0.45f), Offset(166f, 78f), Offset(156f, 90f), 2.4f, cap = StrokeCap.Round)
        drawLine(ink.copy(alpha = 0.45f), Offset(156f, 90f), Offset(166f, 90f), 2.4f, cap = StrokeCap.Round)
        // The second Z is smaller, fainter and placed up and to the right of the first.
        drawLine(ink.copy(alpha = 0.3f), Offset(172f, 68f), Offset(180f, 68f), 2f, cap = StrokeCap.Round)
        drawLine(ink.copy(alpha = 0.3f), Offset(180f, 68f), Offset(172f, 77f), 2f, cap = StrokeCap.Round)
        drawLine(ink.copy(alpha = 0.3f), Offset(172f, 77f), Offset(180f, 77f), 2f, cap = StrokeCap.Round)
    }
}

/**
 * The cheek is a translucent disc at 30% of the given colour's alpha, so it tints whatever lies
 * under it.
 */
private fun DrawScope.cheek(x: Float, y: Float, color: Color) {
    drawCircle(color.copy(alpha = 0.30f), radius = 8.5f, center = Offset(x, y))
}

/**
 * The arc is a quadratic curve whose control point is 0.8 times the radius from the centre line. A
 * quadratic reaches halfway to its control point, so with radius 9 the bend is 3.6 units deep.
 */
private fun DrawScope.drawArcPath(center: Offset, radius: Float, flip: Boolean, color: Color) {
    val arc = Path().apply {
        // flip = true puts the control point below the ends, giving a downward curve (a closed,
        // sleepy eye).
        if (flip) {
            moveTo(center.x - radius, center.y)
            quadraticBezierTo(center.x, center.y + radius * 0.8f, center.x + radius, center.y)
        } else {
            // Without flip, the ends drop 3 units and the control point rises above them, giving
            // an upward curve.
            moveTo(center.x - radius, center.y + 3f)
            quadraticBezierTo(center.x, center.y - radius * 0.8f, center.x + radius, center.y + 3f)
        }
    }
    // The stroke width of 3.4 matches the Happy mouth line, so the eyes and mouth look alike.
    drawPath(arc, color, style = Stroke(3.4f, cap = StrokeCap.Round))
}

/**
 * Draws a filled four-pointed star whose tips lie at the given radius on the horizontal and
 * vertical axes.
 */
private fun DrawScope.drawStar(center: Offset, radius: Float, color: Color) {
    // The path alternates tips and inner corners clockwise from the top, eight points in all.
    val path = Path().apply {
        moveTo(center.x, center.y - radius)
        // The inner corners sit on the diagonals at 0.28 times the radius from the centre on each
        // axis; with radius 5 that is 1.4 units, which keeps the points slender.
        lineTo(center.x + radius * 0.28f, center.y - radius * 0.28f)
        lineTo(center.x + radius, center.y)
        lineTo(center.x + radius * 0.28f, center.y + radius * 0.28f)
        lineTo(center.x, center.y + radius)
        lineTo(center.x - radius * 0.28f, center.y + radius * 0.28f)
        lineTo(center.x - radius, center.y)
        lineTo(center.x - radius * 0.28f, center.y - radius * 0.28f)
        close()
    }
    // The star is filled only, with no outline, so its colour's alpha alone sets how strongly it
    // shows.
    drawPath(path, color)
}
