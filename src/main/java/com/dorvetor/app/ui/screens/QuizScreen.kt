/*
 * Renders a chapter quiz in three stages, chosen by the state. The stages are the intro with a
 * difficulty choice, the questions one by one, and the result. Entering the screen asks the view
 * model to prepare the chapter's quiz. Starting calls generateQuiz with the chosen difficulty. The
 * screen keeps local state for the answers, the current question, the selected option and whether
 * that option is confirmed. All of it resets when the quiz id changes. Each answer is recorded on
 * confirm, and the whole map goes to submitQuiz from the last question. The result stage links to
 * the reader and the tutor for the same book and chapter.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.QuizQuestion
import com.dorvetor.app.data.QuizResult
import com.dorvetor.app.data.characterById
import com.dorvetor.app.data.mainCharacterLine
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoChip
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.KivoSecondaryButton
import com.dorvetor.app.ui.components.KivoTopBar
import com.dorvetor.app.ui.components.PillTag
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoYellow

/** The difficulties sent to generateQuiz, with their labels. */
private val QUIZ_DIFFICULTIES = listOf("easy" to "سهل", "medium" to "متوسط", "hard" to "صعب")
/**
 * Labels for the options, passed to QuizOptionItem, which receives each option's position.
 */
private val QUIZ_LETTERS = listOf("أ", "ب", "ج", "د")

/*
 * The chapter's quiz in three stages, chosen by the state: the intro with a difficulty choice
 * (no quiz yet), the questions one by one (state.quiz), then the result (state.quizResult).
 */
@Composable
fun QuizScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    chapterId: String,
    onBack: () -> Unit,
    onReaderClick: (bookId: String, chapterId: String?) -> Unit,
    onTutorClick: (bookId: String, chapterId: String?) -> Unit,
) {
    // Keyed on chapterId, so prepareQuiz runs on first composition and again only when the chapter
    // changes, not on every recomposition.
    LaunchedEffect(chapterId) { vm.prepareQuiz(chapterId) }
    // Falls back to "nova" when there is no user or no character. The mascot line and the intro
    // both use this id.
    val characterId = state.me?.character ?: "nova"
    // Calls clearQuiz before onBack. Both the top bar's back action and the result's close button
    // use this lambda.
    val close = { vm.clearQuiz(); onBack() }
    val quiz = state.quiz
    val result = state.quizResult
    // Not keyed on the quiz id, so the chosen difficulty survives a new quiz for as long as this
    // composition lives. The default key is "medium".
    var difficulty by remember { mutableStateOf("medium") }
    // Answers are keyed by the question's own index, as the server numbers them.
    val answers = remember(quiz?.id) { mutableStateMapOf<Int, Int>() }
    // A different quiz id, including a change to or from null, restarts at the first question with
    // nothing selected or confirmed.
    var current by remember(quiz?.id) { mutableIntStateOf(0) }
    var selected by remember(quiz?.id) { mutableStateOf<Int?>(null) }
    var confirmed by remember(quiz?.id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The third key is a Boolean, so only the result appearing or disappearing triggers a scroll,
    // together with a new quiz or the next question.
    LaunchedEffect(quiz?.id, current, result == null) { listState.scrollToItem(0) }

    Column(Modifier.fillMaxSize().background(KivoWarm)) {
        // The result draws its own title row with a close button.
        if (result == null) {
            KivoTopBar(
                title = "امتحان",
                onBack = close,
                subtitle = if (quiz != null) "سؤال ${current + 1} من ${quiz.questions.size}" else state.quizIntroChapter?.title,
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The result takes precedence: it is shown even while a quiz is still set.
            if (result != null) {
                val me = state.me
                item {
                    // For example, a score of 3, a total of 5 and a percent of 60 give "3/5 ·
                    // 60%".
                    with(QuizResultTitleContent(close, result, "${result.score}/${result.total} · ${result.percent}%")) { Content() }
                }
                item {
                    with(
                        QuizResultMascot(
                            mainCharacterLine(characterId, result.score), characterId, result,
                            me?.characterMeta?.stage ?: "starter", me?.reduceMotion ?: false, characterById(characterId),
                        ),
                    ) { Content() }
                }
                item { QuizResultStats(result) }
                // The review card is added only when the result lists weak concepts.
                if (result.weakConcepts.isNotEmpty()) {
                    item {
                        KivoCard {
                            Text("نقط محتاجة مراجعة", color = KivoInk, style = MaterialTheme.typography.titleMedium)
                            result.weakConcepts.forEach {
                                Spacer(Modifier.height(10.dp))
                                WeakConceptRow(it)
                            }
                        }
                    }
                }
                // Each result entry is matched to its question by the question's index field, not
                // by list position. If no question matches, or the quiz is null, the entry draws
                // nothing.
                items(result.results) { answer ->
                    val question = quiz?.questions?.find { it.index == answer.index }
                    // -1 means unanswered; the card shows that as wrong.
                    val picked: Int? = answer.selected.takeIf { it >= 0 }
                    if (question != null) Column {
                        Text("${answer.index + 1}. ${question.q}", color = KivoInk, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(6.dp))
                        with(QuizAnswerFeedback(question, picked)) { Content() }
                    }
                }
                item { QuizResultNextButtonItem(result, onReaderClick, close) }
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons pass the result's book id together with this screen's
                        // chapterId.
                        KivoSecondaryButton("راجع الشابتر", { onReaderClick(result.book.id, chapterId) }, Modifier.weight(1f), Icons.AutoMirrored.Rounded.MenuBook)
                        KivoSecondaryButton("اسأل KIVO", { onTutorClick(result.book.id, chapterId) }, Modifier.weight(1f), Icons.Rounded.AutoAwesome)
                    }
                }
            } else if (quiz != null) {
                // getOrNull keeps an out-of-range current from crashing. With an empty question
                // list, no question, options or button are drawn.
                val question = quiz.questions.getOrNull(current)
                if (question != null) {
                    item { QuizQuestionItem(question, current) }
                    items(question.options.size) { i ->
                        QuizOptionItem(i, confirmed, question, selected, { selected = it }, QUIZ_LETTERS)
                    }
                    // Feedback appears only after confirming, and it judges the still-selected
                    // option.
                    if (confirmed) item { with(QuizAnswerFeedback(question, selected)) { Content() } }
                    item {
                        // With a single question, current 0 equals lastIndex 0, so the button goes
                        // straight from confirm to submit.
                        val last = current == quiz.questions.lastIndex
                        KivoPrimaryButton(
                            text = when {
                                !confirmed -> "أكّد الإجابة"
                                last -> "سلّم الامتحان"
                                else -> "السؤال الجاي"
                            },
                            onClick = {
                                when {
                                    // The answer is stored under question.index, not under
                                    // current, to match the server's numbering. A null selection
                                    // does nothing here.
                                    !confirmed -> selected?.let { answers[question.index] = it; confirmed = true }
                                    // toMap passes a plain copy of the answers, so later changes
                                    // to the state map do not alter what was submitted.
                                    last -> vm.submitQuiz(answers.toMap())
                                    else -> { current++; selected = null; confirmed = false }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = selected != null,
                            loading = state.quizSubmitting,
                        )
                    }
                }
            } else {
                // Shown whenever there is neither a quiz nor a result, including while the intro
                // is still loading.
                item { QuizIntroItem(state.quizIntroLoading, state.quizIntroChapter, characterId) }
                item {
                    Column {
                        Text("اختار المستوى", color = KivoInk, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            QUIZ_DIFFICULTIES.forEach { (key, label) ->
                                KivoChip(label, difficulty == key, { difficulty = key }, Modifier.weight(1f))
                            }
                        }
                    }
                }
                item {
                    KivoPrimaryButton(
                        text = if (state.quizLoading) "بنجهّز الأسئلة…" else "ابدأ الامتحان",
                        onClick = { vm.generateQuiz(chapterId, difficulty) },
                        modifier = Modifier.fillMaxWidth(),
                        loading = state.quizLoading,
                        icon = Icons.Rounded.AutoAwesome,
                    )
                }
            }
        }
    }
}

/** Score, XP, level and mastery side by side. */
@Composable
private fun QuizResultStats(result: QuizResult) {
    // Each of the four stats takes an equal weight of the row's width.
    KivoCard {
        Row(Modifier.fillMaxWidth()) {
            ResultStat("${result.score}/${result.total}", "الإجابات الصح", Modifier.weight(1f))
            ResultStat("+${result.xpEarned}", "XP", Modifier.weight(1f))
            // On a level-up, the label becomes a "new level" notice followed by the level title.
            ResultStat("${result.newLevel}", if (result.levelUp) "مستوى جديد! ${result.levelTitle}" else "المستوى", Modifier.weight(1f))
            // For example, mastery going from 40 to 65 shows "65%" over the label "mastery (was
            // 40%)".
            ResultStat("${result.masteryAfter}%", "الإتقان (كان ${result.masteryBefore}%)", Modifier.weight(1f))
        }
        // The extra note, saying the chapter was already completed, appears only for a practice
        // quiz.
        if (result.practice) {
            Spacer(Modifier.height(8.dp))
            Text("امتحان تدريبي: الشابتر متقفل قبل كده.", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ResultStat(value: String, label: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = KivoInk, style = MaterialTheme.typography.titleLarge)
        Text(label, color = KivoInkSoft, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun LazyItemScope.QuizQuestionItem(question: QuizQuestion, index: Int) =
    KivoCard(contentPadding = PaddingValues(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PillTag("سؤال ${index + 1}", KivoPurpleSoft, KivoPurpleDark)
            if (question.concept.isNotBlank()) {
                Spacer(Modifier.width(6.dp))
                PillTag(question.concept, KivoYellow.copy(alpha = 0.25f), KivoInk)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(question.q, style = MaterialTheme.typography.headlineSmall, color = KivoInk)
    }
