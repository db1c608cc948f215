/*
 * A chat with the tutor about a book, or one chapter of it. Each question goes out with the
 * earlier turns as history; an answer lists its sources, and a source opens the reader at its
 * chapter. The microphone records a spoken question (WavRecorder), which is transcribed into the
 * input to be checked and sent. The chat lives only as long as the screen.
 */
package com.dorvetor.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.ui.components.ErrorBanner
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.KivoTextField
import com.dorvetor.app.ui.components.KivoTopBar
import com.dorvetor.app.ui.theme.KivoCoral
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import com.dorvetor.app.util.WavRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat turns, the draft text and the busy and error flags are Compose state local to this call,
 * while the tutor's book or chapter title and its loading flag come in through state from the view
 * model; onReaderClick is handed to each bubble, so tapping a source opens the reader at that
 * source's chapter.
 */
@Composable
fun TutorScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    bookId: String,
    chapterId: String?,
    onBack: () -> Unit,
    onReaderClick: (chapterId: String) -> Unit,
) {
    // Runs again whenever bookId or chapterId changes; the top bar subtitle and the empty-chat
    // prompt read the outcome from state (tutorContextLoading, tutorChapter, tutorBook).
    LaunchedEffect(bookId, chapterId) { vm.prepareTutor(bookId, chapterId) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on bookId and chapterId, so moving to another book or chapter starts an empty chat;
    // input, error and the other flags below are remembered without keys and carry over.
    val turns = remember(bookId, chapterId) { mutableStateListOf<ChatTurn>() }
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // One recorder per composition, kept across recompositions so stop() reaches the instance that
    // start() began.
    val recorder = remember { WavRecorder() }
    var recording by remember { mutableStateOf(false) }
    var transcribing by remember { mutableStateOf(false) }
    // A recording still running when the screen leaves is dropped.
    DisposableEffect(recorder) { RecorderDisposable(recorder) }
    // Keyed on the count, so each added turn scrolls to the newest one. The intro item exists only
    // while turns is empty, so once there is a turn, list indices match turn indices and lastIndex
    // is the newest bubble.
    LaunchedEffect(turns.size) { if (turns.isNotEmpty()) listState.animateScrollToItem(turns.lastIndex) }

    // The question is shown at once; the answer, or the failure's message, follows.
    fun send() {
        // The send button is already disabled for blank input; this guard also covers a
        // whitespace-only draft, which returns with nothing changed.
        val message = input.trim()
        if (message.isEmpty()) return
        // Taken before the new question is added, so the history holds only earlier turns as
        // (role, content) pairs and the question travels separately as message.
        val history = turns.map { it.role to it.content }
        turns.add(ChatTurn("user", message))
        input = ""
        error = null
        // While true, the send button is disabled and a spinner item shows, so only one question
        // is in flight at a time.
        sending = true
        scope.launch {
            // A null chapterId is passed as an empty string. A success appends the answer and its
            // sources as an assistant turn. A failure puts its message in the banner; if the
            // failure has no message, error stays null and no banner appears.
            vm.askTutor(bookId, chapterId ?: "", message, history)
                .onSuccess { turns.add(ChatTurn("assistant", it.answer, it.sources)) }
                .onFailure { error = it.message }
            // Reached after either outcome, so the spinner clears and sending is allowed again.
            sending = false
        }
    }

    // recording takes start()'s Boolean, so a failed start leaves the mic button in its idle look
    // and shows the microphone error instead.
    fun startRecording() {
        error = null
        recording = recorder.start()
        if (!recording) error = "مقدرتش أشغّل المايك."
    }

    // Registered during composition and used by onMic; on a grant, recording starts straight away
    // inside the callback, and on a refusal only the permission message is shown.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else error = "محتاج إذن المايك عشان تسأل بصوتك."
    }

    // First tap records (asking for the permission if needed); the second stops and transcribes.
    fun onMic() {
        // Flipping recording off and transcribing on before the coroutine starts swaps the stop
        // icon for a spinner and disables the button until stop and transcription finish.
        if (recording) {
            recording = false
            transcribing = true
            scope.launch {
                // stop() runs on the IO dispatcher. A null result shows the too-short message.
                // Otherwise the transcript replaces a blank draft or is appended after one space,
                // so "what is " plus "mitosis" gives "what is mitosis". It is not sent; the
                // learner checks it and taps send.
                val bytes = withContext(Dispatchers.IO) { recorder.stop() }
                if (bytes == null) error = "التسجيل كان قصير أوي. جرّب تاني."
                else vm.transcribe(bytes)
                    .onSuccess { input = if (input.isBlank()) it else input.trimEnd() + " " + it }
                    .onFailure { error = it.message }
                // Cleared after all three outcomes, so the mic button becomes usable again.
                transcribing = false
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Permission already granted, so recording starts without a prompt.
            startRecording()
        } else {
            // Recording starts later, from the launcher's callback, and only if the grant comes
            // back true.
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Falls back to "nova" when there is no signed-in user or the user has no character; it only
    // picks the mascot in the empty-chat intro.
    val characterId = state.me?.character ?: "nova"
    // imePadding lifts the whole column, so the input row stays above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(KivoWarm).imePadding()) {
        // Subtitle order: the loading text while the context loads, then the chapter title, then
        // the book title, else none.
        KivoTopBar(
            title = "اسأل KIVO",
            onBack = onBack,
            subtitle = if (state.tutorContextLoading) "بنجهّز الكتاب…"
            else state.tutorChapter?.title ?: state.tutorBook?.title,
        )
        // weight(1f) gives the list all height left after the top bar and the input row, which
        // keeps the input row pinned to the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Shown only until the first turn; the prompt names the chapter, else the book, else a
            // generic word for the book.
            if (turns.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        KivoMascot(characterId, 120.dp)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "اسألني أي حاجة عن ${state.tutorChapter?.title ?: state.tutorBook?.title ?: "الكتاب"}، بالكتابة أو بصوتك.",
                            color = KivoInkSoft,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            items(turns) { turn -> ChatBubble(turn, onReaderClick) }
            if (sending) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = KivoPurple, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("بفكّر…", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Added after the turns and the spinner, so it sits at the end of the list; it is
            // cleared when the next question is sent or a recording starts.
            error?.let { item { ErrorBanner(it) } }
        }
        Row(
            Modifier.fillMaxWidth().background(KivoWhite).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While recording, the button shows a stop icon in coral; it is disabled while
            // transcribing, and busy keeps its full colour with a spinner in place of the icon.
            RoundAction(
                if (recording) Icons.Rounded.Stop else Icons.Rounded.Mic,
                if (recording) "وقّف التسجيل" else "اسأل بصوتك",
                bg = if (recording) KivoCoral else KivoPurpleSoft,
                tint = if (recording) KivoWhite else KivoPurpleDark,
                busy = transcribing,
                enabled = !transcribing,
                onClick = ::onMic,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text field all width between the two 44dp buttons.
            Box(Modifier.weight(1f)) {
                KivoTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = if (recording) "بسمعك… دوس تاني لما تخلص" else "اكتب سؤالك…",
                    maxLines = 4,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Enabled only with non-blank input and no answer pending; a running recording does
            // not disable it.
            RoundAction(
                Icons.AutoMirrored.Rounded.Send,
                "ابعت",
                bg = KivoPurple,
                tint = KivoWhite,
                busy = false,
                enabled = input.isNotBlank() && !sending,
                onClick = ::send,
            )
        }
    }
}

/** One turn: the learner's at the end, the tutor's at the start with its sources under it. */
@Composable
private fun ChatBubble(turn: ChatTurn, onSource: (chapterId: String) -> Unit) {
    // Only the role "user" counts as the learner's; any other role is drawn as the tutor's white
    // bubble at the start side.
    val mine = turn.role == "user"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(
            turn.content,
            color = if (mine) KivoWhite else KivoInk,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (mine) KivoPurple else KivoWhite)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
        // Each source becomes its own chip with chapter title and page; tapping it passes that
        // source's chapterId to onSource.
        turn.sources.forEach { source ->
            Spacer(Modifier.height(4.dp))
            Text(
                "📖 ${source.chapterTitle} · صفحة ${source.page}",
                color = KivoPurpleDark,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(KivoPurpleSoft)
                    .clickable { onSource(source.chapterId) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * The 44dp round button fades its background to 40% alpha only when disabled and not busy, so a
 * busy button keeps its colour while clicks are off. When busy, a spinner in the tint colour
 * replaces the icon, and the description, which is only given to the icon, is dropped.
 */
@Composable
private fun RoundAction(
    icon: ImageVector,
    description: String,
    bg: Color,
    tint: Color,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(if (enabled || busy) bg else bg.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = tint, strokeWidth = 2.dp)
        else Icon(icon, description, Modifier.size(20.dp), tint = tint)
    }
}
