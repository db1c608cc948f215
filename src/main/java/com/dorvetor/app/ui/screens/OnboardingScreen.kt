/*
 * Runs a three-step onboarding flow (welcome, character choice, profile setup) and ends by
 * starting a guest login through the view model. OnboardingScreen holds all form state in
 * remembered locals and passes values and setter lambdas to the private step composables, which
 * only display them and report changes. AnimatedContent swaps the step body whenever step changes.
 * The bottom button moves step from 0 to 1 to 2, and on the last step sends the trimmed name and
 * university, the character id and the goal to vm.loginAsGuest. Loading and error display come
 * from KivoUiState rather than from local state.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.KIVO_CHARACTERS
import com.dorvetor.app.data.KivoCharacter
import com.dorvetor.app.data.characterById
import com.dorvetor.app.ui.components.ErrorBanner
import com.dorvetor.app.ui.components.KivoChip
import com.dorvetor.app.ui.components.KivoLogo
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.KivoTextField
import com.dorvetor.app.ui.components.MascotMood
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.components.SpeechBubble
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoMint
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.ui.theme.KivoYellow

/**
 * Hosts the step pager, header and bottom action button; the step composables below never change
 * step themselves.
 */
@Composable
fun OnboardingScreen(state: KivoUiState, vm: KivoViewModel) {
    // Step runs from 0 to 2. Buttons raise it and the back link lowers it, and that link is shown
    // only when step > 0, so step never drops below 0. These values use remember, so they reset if
    // this composable leaves composition or the activity is recreated.
    var step by remember { mutableIntStateOf(0) }
    // Starts on the "nova" id, the same mascot WelcomeStep shows, so the character step opens with
    // that card already highlighted.
    var selected by remember { mutableStateOf("nova") }
    var name by remember { mutableStateOf("") }
    var university by remember { mutableStateOf("") }
    // Default of 60 minutes matches an entry in GOAL_OPTIONS, so one goal chip starts selected.
    var goal by remember { mutableIntStateOf(60) }
    // Resolved again on every recomposition; used here only for the step-1 button label.
    val character = characterById(selected)
    Box(
        Modifier
            .fillMaxSize()
            .background(KivoWarm)
            .imePadding(),
    ) {
        // Soft decorative circles behind the content
        Canvas(Modifier.fillMaxSize()) {
            // Radii and centres are fractions of the canvas size. For example, on a 400×800 canvas
            // the first circle has radius 220 and its centre at (360, 64), so it spills off the
            // top-right corner.
            drawCircle(KivoPurple.copy(alpha = .08f), size.width * .55f, Offset(size.width * .9f, size.height * .08f))
            drawCircle(KivoYellow.copy(alpha = .16f), size.width * .4f, Offset(size.width * .02f, size.height * .68f))
            drawCircle(KivoMint.copy(alpha = .1f), size.width * .3f, Offset(size.width * .95f, size.height * .88f))
        }
        // System-bar padding is applied to this Column and not to the Box, so the decorative
        // circles still draw behind the status and navigation bars while the content stays clear
        // of them.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping back decrements step, and AnimatedContent uses the same transition for
                // backward moves as for forward ones.
                if (step > 0) {
                    Text(
                        "رجوع",
                        Modifier.clickable { step-- }.padding(horizontal = 4.dp, vertical = 8.dp),
                        color = KivoInkSoft,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    KivoLogo(size = 36.dp)
                }
                Spacer(Modifier.weight(1f))
                // Step indicator: the current step is drawn as a wider pill
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Three dots, one per step. The dot whose index equals step becomes a 22dp
                    // purple pill and the others stay 7dp grey dots.
                    repeat(3) { index ->
                        Box(
                            Modifier.size(width = if (index == step) 22.dp else 7.dp, height = 7.dp)
                                .background(if (index == step) KivoPurple else KivoLine, CircleShape),
                        )
                    }
                }
            }
            // The incoming step slides in from a quarter of its width over 320 ms while the
            // outgoing one slides a fifth of its width the other way over 280 ms. The fades are
            // shorter, so each body is faded out before its slide ends. weight(1f) gives this area
            // all height left between the header and the bottom button.
            AnimatedContent(
                targetState = step,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    (slideInHorizontally(tween(320)) { it / 4 } + fadeIn(tween(250))) togetherWith
                        (slideOutHorizontally(tween(280)) { -it / 5 } + fadeOut(tween(180)))
                },
                label = "onboarding",
            ) { current ->
                when (current) {
                    0 -> WelcomeStep()
                    // CharacterStep keeps no selection of its own; a tap writes straight into
                    // selected here.
                    1 -> CharacterStep(selected) { selected = it }
                    else -> SetupStep(
                        name = name,
                        onName = { name = it },
                        university = university,
                        onUniversity = { university = it },
                        goal = goal,
                        onGoal = { goal = it },
                        characterId = selected,
                    )
                }
            }
            // Shown on any step whenever the state carries an error, placed between the step body
            // and the button.
            state.onboardingError?.let { ErrorBanner(it, Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) }
            Box(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                when (step) {
                    0 -> KivoPrimaryButton("يلا نبدأ المغامرة", { step = 1 }, Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Rounded.ArrowForward)
                    // The label includes the chosen character's name, so it changes as soon as
                    // another card is tapped.
                    1 -> KivoPrimaryButton("يلا مع ${character.name}", { step = 2 }, Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Rounded.ArrowForward)
                    else -> {
                        // Keyed only on vm, yet the lambda reads name, selected, goal and
                        // university through their state delegates at click time, so it always
                        // sends the current values.
                        val onStart = remember(vm) { { vm.loginAsGuest(name.trim(), selected, goal, university.trim()) } }
                        // Enabled only when the trimmed name is non-empty; a name of only spaces
                        // keeps it disabled. University may stay blank.
                        KivoPrimaryButton(
                            "افتح عالم KIVO",
                            onStart,
                            Modifier.fillMaxWidth(),
                            enabled = name.trim().isNotEmpty(),
                            loading = state.onboardingLoading,
                            icon = Icons.AutoMirrored.Rounded.ArrowForward,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Static introduction page with no state or callbacks. It scrolls vertically so the large mascot
 * and headline still fit on short screens.
 */
@Composable
private fun WelcomeStep() {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(contentAlignment = Alignment.Center) {
            // The 270dp radial halo sits behind the 255dp mascot in a centred Box, so the glow
            // shows a little past the mascot's edges.
            Box(Modifier.size(270.dp).background(Brush.radialGradient(listOf(KivoPurpleSoft, Color.Transparent)), CircleShape))
            KivoMascot("nova", 255.dp, mood = MascotMood.Happy)
        }
        Text(
            "مذاكرتك…\nمغامرة",
            color = KivoInk,
            lineHeight = 52.sp,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.displayLarge,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "ارفع كتبك، خلي KIVO يمتحنك، وكمّل مع الشخصية اللي هتكبر معاك… كل صفحة بتقربك من ليفل جديد.",
            color = KivoInkSoft,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(22.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PillTag("AI Tutor", KivoPurpleSoft, KivoPurpleDark, "🤖")
            PillTag("XP & Levels", KivoYellow.copy(alpha = .35f), KivoInk, "⚡️")
            PillTag("Study Rooms", KivoMint.copy(alpha = .24f), KivoInk, "🫂")
        }
        Spacer(Modifier.height(18.dp))
        SpeechBubble("أنا نوفا. هكون معاك أول خطوة… وأول انتصار.")
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Stateless character picker: a horizontal row of cards from KIVO_CHARACTERS, then a detail card
 * for the currently selected id. Every change goes out through onSelect.
 */
@Composable
private fun CharacterStep(selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 24.dp)) {
            Text("اختار صاحبك", color = KivoInk, style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(6.dp))
            Text(
                "شخصية أصلية هتذاكر معاك، تعلق على تقدمك، وتحتفل بيك. تقدر تغيّرها بعدين.",
                color = KivoInkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(18.dp))
        // contentPadding, unlike a padding modifier, lets cards scroll to the screen edge while
        // the first and last cards still line up with the 24dp margin.
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(KIVO_CHARACTERS) { char -> CharacterItem(char, selected, onSelect) }
        }
        Spacer(Modifier.height(18.dp))
        // Looked up again whenever selected changes, so the personality and intro text follow the
        // highlighted card.
        val character = characterById(selected)
        Box(Modifier.padding(horizontal = 24.dp)) {
            Row(
                Modifier.fillMaxWidth().background(KivoWhite, RoundedCornerShape(20.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Animation is turned off for this small preview; the cards above use the mascot's
                // default animation.
                KivoMascot(selected, 62.dp, animate = false, showShadow = false)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(character.personality, color = KivoInk, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    Text("«${character.intro}»", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** One card of the character row: the selected character gets a purple border and soft fill. */
@Composable
private fun CharacterItem(character: KivoCharacter, selected: String, onSelect: (String) -> Unit) {
    // Selection is a plain id comparison. If selected matches no character id, no card is
    // highlighted.
    val isSelected = character.id == selected
    Column(
        Modifier
            .width(132.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (isSelected) KivoPurpleSoft else KivoWhite)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) KivoPurple else KivoLine, RoundedCornerShape(22.dp))
            .clickable { onSelect(character.id) }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The selected card shows the Happy mood and every other card shows Idle, so the mood
        // switches along with the border.
        KivoMascot(character.id, 96.dp, mood = if (isSelected) MascotMood.Happy else MascotMood.Idle, showShadow = false)
        Spacer(Modifier.height(6.dp))
        Text(character.name, color = KivoInk, style = MaterialTheme.typography.titleMedium)
        // With a fixed 132dp card width, capping the tagline at two lines keeps the cards close in
        // height.
        Text(character.tagline, color = KivoInkSoft, textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Stateless setup form. It shows a header for the chosen character, the name and place fields, the
 * goal chips and a gift note. All values and their changes belong to OnboardingScreen.
 */
@Composable
private fun SetupStep(
    name: String,
    onName: (String) -> Unit,
    university: String,
    onUniversity: (String) -> Unit,
    goal: Int,
    onGoal: (Int) -> Unit,
    characterId: String,
) {
    // Resolved from the id passed in, so the header name and quote match the card chosen on the
    // previous step.
    val character = characterById(characterId)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(KivoPurple, KivoPurpleDark)), RoundedCornerShape(26.dp))
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(92.dp).background(KivoWhite.copy(alpha = .13f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                KivoMascot(characterId, 85.dp, mood = MascotMood.Happy, showShadow = false)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text("${character.name} معاك!", color = KivoWhite, style = MaterialTheme.typography.titleLarge)
                Text(character.quote, color = KivoWhite.copy(alpha = .82f), style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(22.dp))
        Text("إحنا نناديك إيه؟", color = KivoInk, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        // Input longer than the limit is ignored
        KivoTextField(name, { if (it.length <= 40) onName(it) }, "اسمك أو لقبك", label = "الاسم")
        Spacer(Modifier.height(14.dp))
        // Uses the same whole-change rejection as the name field, but with an 80-character cap. An
        // edit that would make 81 characters leaves the previous text in place.
        KivoTextField(university, { if (it.length <= 80) onUniversity(it) }, "جامعتك أو مدرستك (اختياري)", label = "المكان")
        Spacer(Modifier.height(22.dp))
        Text("هدفك اليومي", color = KivoInk, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text("هدف مرن — تقدر تغيّره في أي وقت.", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // Daily goal options in minutes
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each pair destructures into minutes and label. A chip is selected when goal equals
            // its minutes, and weight(1f) splits the row evenly among the four chips. If goal held
            // any other number, no chip would show as selected.
            GOAL_OPTIONS.forEach { (value, label) ->
                KivoChip(label, goal == value, { onGoal(value) }, Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(20.dp))
        // Purely informational; nothing on this screen acts on the gift it describes.
        Row(
            Modifier
                .fillMaxWidth()
                .background(KivoYellow.copy(alpha = .24f), RoundedCornerShape(18.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🎁", fontSize = 24.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("هدية البداية", color = KivoInk, style = MaterialTheme.typography.titleSmall)
                Text("أول كتاب جاهز في مكتبتك + مهمة ترحيب صغيرة.", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** The daily goal options in minutes, with their chip labels; the profile's goal dialog shows them too. */
internal val GOAL_OPTIONS = listOf(30 to "٣٠ د", 60 to "ساعة", 90 to "١.٥ س", 120 to "ساعتين")
