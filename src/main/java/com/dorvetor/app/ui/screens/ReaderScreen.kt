/*
 * Shows one chapter for reading: it asks the view model to load the chapter and then waits until
 * the UI state carries the chapter detail. After that it lays out the intro, a summary card, a
 * notes panel and every paragraph in one lazy list. Tapping a paragraph or a panel entry opens a
 * bottom sheet that edits that paragraph's single annotation and can request an explanation, which
 * appears in a dialog. A rail of colored dots scrolls the list to annotated paragraphs. The screen
 * never changes its annotation list itself, so saved or deleted annotations appear only when
 * state.chapter is updated.
 */
package com.dorvetor.app.ui.screens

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.Annotation
import com.dorvetor.app.data.Chapter
import com.dorvetor.app.data.Paragraph
import com.dorvetor.app.ui.components.*
import com.dorvetor.app.ui.theme.*
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    bookId: String,
    chapterId: String,
    onBack: () -> Unit,
    onStartQuiz: (String) -> Unit,
) {
    // Keyed on chapterId, so the load runs on first composition and again whenever the route's
    // chapter changes, but not on every recomposition.
    LaunchedEffect(chapterId) { vm.loadChapter(chapterId) }
    val detail = state.chapter
    // The screen returns early while loading or while no detail exists. When detail is null and
    // nothing is loading, only the top bar is drawn, with no spinner and no error.
    if (state.chapterLoading || detail == null) {
        Column(modifier = Modifier.fillMaxSize().background(KivoWarm)) {
            KivoTopBar("الشابتر", onBack = onBack)
            // The loading character falls back to "nova" when there is no current user or the user
            // has no character.
            if (state.chapterLoading) LoadingScreen("بنجهّز الشابتر…", state.me?.character ?: "nova")
        }
        return
    }
    val chapter = detail.chapter
    // If the chapter has no paragraphs, split its content into paragraphs.
    val paragraphs: List<Paragraph> = chapter.paragraphs.ifEmpty {
        // The content is split on blank lines, blank chunks are dropped, and each paragraph is
        // numbered by its position after filtering, with every page set to chapter.pageStart. For
        // example, "A\n\nB\n\n\n\nC" splits into "A", "B", "" and "C", and the result is
        // paragraphs 0, 1 and 2.
        chapter.content.split("\n\n").filter { it.isNotBlank() }.mapIndexed { i, t ->
            Paragraph(index = i, text = t.trim(), page = chapter.pageStart)
        }
    }
    // Annotations are matched to paragraphs only by paragraphIndex, so they must use the same
    // numbering as the paragraph list built above.
    val annotations = detail.annotations
    // skipPartiallyExpanded makes the sheet open straight to its full height, so the color row,
    // note field and buttons are all visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // This single flag drives the toggle label, the paragraph font size and line height, and the
    // margin bar height in ParagraphView.
    var largeText by remember { mutableStateOf(false) }

    // Paragraph peek sheet state
    var selectedParagraph by remember { mutableStateOf<Paragraph?>(null) }
    // The sheet shows only while this is true and selectedParagraph is set. Closing the sheet
    // clears only this flag, so the last selection stays until openSheet replaces it.
    var showSheet by remember { mutableStateOf(false) }
    // Holds the highlighter name, as returned by highlighterName, not a Color value. It is
    // converted back to a color with highlighterColor wherever it is drawn.
    var sheetColor by remember { mutableStateOf("yellow") }
    var sheetNote by remember { mutableStateOf("") }
    // A non-null value puts the sheet in edit mode, which shows the delete button and changes the
    // label of the save button.
    var sheetAnnotation by remember { mutableStateOf<Annotation?>(null) }
    var explainLoading by remember { mutableStateOf(false) }
    // Keeps the last explanation after the dialog closes. It is overwritten only by a later
    // successful request.
    var explainText by remember { mutableStateOf<String?>(null) }
    var explainError by remember { mutableStateOf<String?>(null) }
    var showExplain by remember { mutableStateOf(false) }

    // Seeds the sheet from the first annotation whose paragraphIndex matches. If there is none,
    // the sheet starts in create mode with yellow and an empty note. Color, note and mode are all
    // reset on every open, so edits left unsaved from an earlier opening are discarded.
    fun openSheet(paragraph: Paragraph) {
        val existing = annotations.find { it.paragraphIndex == paragraph.index }
        selectedParagraph = paragraph
        sheetAnnotation = existing
        sheetColor = existing?.color ?: "yellow"
        sheetNote = existing?.note ?: ""
        showSheet = true
    }

    Box(modifier = Modifier.fillMaxSize().background(KivoWarm)) {
        Column(modifier = Modifier.fillMaxSize()) {
            KivoTopBar(
                title = chapter.title,
                onBack = onBack,
                subtitle = "الشابتر ${chapter.index + 1} · صفحة ${chapter.pageStart}–${chapter.pageEnd}",
                trailing = {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(KivoWhite)
                            .border(1.dp, KivoLine, CircleShape)
                            .clickable { largeText = !largeText },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (largeText) "A−" else "Aa",
                            color = KivoInk,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                },
            )
            // The list starts with three fixed items: the intro, the summary card and the notes
            // item. The paragraphs and then the quiz button follow them.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, end = 26.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { ChapterIntro(chapter) }
                item { ChapterSummaryCard(chapter) }
                // This item is emitted even when there are no annotations, with empty content, so
                // the number of leading items stays the same either way.
                item {
                    if (annotations.isNotEmpty()) {
                        NotesPanel(
                            annotations = annotations,
                            paragraphs = paragraphs,
                            onPeek = { idx ->
                                paragraphs.find { it.index == idx }?.let { openSheet(it) }
                            },
                        )
                    }
                }
                // Paragraph indices serve as lazy-list keys, so they must be unique within the
                // chapter, because Compose rejects duplicate keys.
                itemsIndexed(paragraphs, key = { _, p -> p.index }) { _, paragraph ->
                    ParagraphView(
                        paragraph = paragraph,
                        annotation = annotations.find { it.paragraphIndex == paragraph.index },
                        largeText = largeText,
                    ) { openSheet(paragraph) }
                }
                item { with(ReaderQuizItem(onStartQuiz, chapter, state)) { Content() } }
            }
        }
        // dot rail
        if (annotations.isNotEmpty()) {
            // This rail is drawn on top of the list at the end edge, vertically centered. The
            // list's larger end padding (26dp against 20dp at the start) leaves room for it.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Dots are ordered by paragraph, not by creation, so the rail reads top to bottom
                // like the text.
                annotations.sortedBy { it.paragraphIndex }.forEach { annotation ->
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clickable {
                                // The call runs in the remembered scope because scrolling
                                // suspends.
                                scope.launch { scrollToAnnotation(listState, annotation) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .size(9.dp)
                                .clip(CircleShape)
                                .background(highlighterColor(annotation.color)),
                        )
                    }
                }
            }
        }
    }

    // Paragraph peek sheet
    val selected = selectedParagraph
    // Copying selectedParagraph into the local val selected lets the sheet body use it as
    // non-null.
    if (showSheet && selected != null) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = KivoWarm,
        ) {
            Column(modifier = Modifier.padding(horizontal = 22.dp).padding(bottom = 28.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("علّم أو اكتب نوت", style = MaterialTheme.typography.headlineSmall, color = KivoInk)
                    Spacer(Modifier.weight(1f))
                    Text("صفحة ${selected.page}", style = MaterialTheme.typography.labelMedium, color = KivoInkSoft)
                }
                Spacer(Modifier.height(10.dp))
                // Paragraph preview
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(highlighterColor(sheetColor).copy(alpha = 0.5f))
                        .padding(12.dp),
                ) {
                    Text(
                        selected.text,
                        style = MaterialTheme.typography.bodySmall,
                        color = KivoInk,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text("لون التحديد", style = MaterialTheme.typography.titleSmall, color = KivoInk)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The chips compare highlighter names, not colors. The chip whose name equals
                    // sheetColor gets the thick ink border, and tapping a chip stores only its
                    // name.
                    listOf(HighlighterYellow, HighlighterMint, HighlighterCoral, HighlighterPurple, HighlighterBlue)
                        .forEach { color ->
                            val name = highlighterName(color)
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(color)
                                    .then(
                                        if (sheetColor == name) {
                                            Modifier.border(3.dp, KivoInk, CircleShape)
                                        } else Modifier.border(1.dp, KivoLine, CircleShape),
                                    )
                                    .clickable { sheetColor = name },
                            )
                        }
                }
                Spacer(Modifier.height(14.dp))
                // take(2000) truncates longer input, including pasted text, to the first 2000
                // characters instead of rejecting it.
                KivoTextField(
                    value = sheetNote,
                    onValueChange = { sheetNote = it.take(2000) },
                    label = "نوتك",
                    placeholder = "اكتب فكرتك… إيه اللي مهم هنا؟",
                    maxLines = 5,
                )
                // The error banner stays in the sheet until the next explain attempt clears it.
                // Saving, deleting or changing the color does not clear it.
                explainError?.let {
                    Spacer(Modifier.height(8.dp))
                    ErrorBanner(it)
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        // The button is disabled while a request runs, so only one explain call
                        // can be in flight from this sheet. On success the dialog opens over the
                        // still-open sheet. Any Exception becomes a fixed error message. The
                        // finally block re-enables the button on both paths.
                        TextButton(
                            onClick = {
                                explainLoading = true
                                explainError = null
                                scope.launch {
                                    try {
                                        // The view model receives the paragraph text together with
                                        // the book and chapter titles as context.
                                        val res = vm.explain(selected.text, detail.book.title, chapter.title)
                                        explainText = res.explanation
                                        showExplain = true
                                    } catch (e: Exception) {
                                        explainError = "تعذر الشرح. حاول مرة أخرى."
                                    } finally {
                                        explainLoading = false
                                    }
                                }
                            },
                            enabled = !explainLoading,
                        ) {
                            if (explainLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = KivoPurple,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("جاري الشرح…", color = KivoPurple)
                            } else {
                                Text("شرح الفقرة", color = KivoPurple)
                            }
                        }
                    }
                    // Delete is offered only in edit mode. It removes the annotation by id and
                    // closes the sheet right away, without waiting for the result.
                    if (sheetAnnotation != null) {
                        TextButton(onClick = {
                            sheetAnnotation?.let { vm.deleteAnnotation(it.id) }
                            showSheet = false
                        }) {
                            Text("حذف", color = KivoCoral)
                        }
                    }
                }
                // Save sends the paragraph's page, index and full text as the quote, along with
                // the chosen color and note. The same call serves both creating and editing, and
                // the sheet closes without waiting for the view model.
                KivoPrimaryButton(
                    text = if (sheetAnnotation == null) "احفظ العلامة" else "احفظ التعديل",
                    onClick = {
                        vm.saveAnnotation(
                            bookId = detail.book.id,
                            chapterId = chapter.id,
                            page = selected.page,
                            paragraphIndex = selected.index,
                            color = sheetColor,
                            quote = selected.text,
                            note = sheetNote,
                        )
                        showSheet = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.BookmarkBorder,
                )
            }
        }
    }

    // Explain dialog
    if (showExplain && explainText != null) {
        // The text uses explainText!! because the enclosing check has already required it to be
        // non-null. verticalScroll lets a long explanation scroll inside the dialog.
        AlertDialog(
            onDismissRequest = { showExplain = false },
            confirmButton = {
                TextButton(onClick = { showExplain = false }) { Text("تمام", color = KivoPurple) }
            },
            title = { Text("شرح الفقرة", color = KivoInk) },
            text = {
                Text(
                    text = explainText!!,
                    color = KivoInk,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
            containerColor = KivoWhite,
        )
    }
}

@Composable
private fun ChapterIntro(chapter: Chapter) = Column {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The chapter index counts from zero, so 1 is added for display: index 0 shows as chapter
        // 1.
        PillTag("الشابتر ${chapter.index + 1}", KivoPurpleSoft, KivoPurpleDark)
        Spacer(Modifier.width(6.dp))
        // Completed takes precedence over studying. A chapter that has both flags set gets the
        // completed label and the mint tint, and every chapter that isn't completed gets the
        // yellow tint.
        PillTag(
            if (chapter.completed) "خلصت ✓" else if (chapter.studying) "بتذاكر" else "لسه",
            if (chapter.completed) KivoMint.copy(alpha = 0.2f) else KivoYellow.copy(alpha = 0.3f),
            KivoInk,
        )
        Spacer(Modifier.weight(1f))
        Text("${chapter.mastery}% إتقان", style = MaterialTheme.typography.labelMedium, color = KivoInkSoft)
    }
    Spacer(Modifier.height(10.dp))
    Text(chapter.title, style = MaterialTheme.typography.headlineLarge, color = KivoInk)
    // The summary card is drawn only when the summary has visible text.
    if (chapter.summary.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        KivoCard(color = KivoWhite, contentPadding = PaddingValues(14.dp)) {
            Text(chapter.summary, style = MaterialTheme.typography.bodyMedium, color = KivoInkSoft)
        }
    }
}

@Composable
private fun ParagraphView(
    paragraph: Paragraph,
    annotation: Annotation?,
    largeText: Boolean,
    onClick: () -> Unit,
) {
    // color is null when the paragraph has no annotation. The row background and the margin bar
    // both become transparent in that case.
    val color = annotation?.let { highlighterColor(it.color) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(color?.copy(alpha = 0.48f) ?: Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // margin bar at the start of the row
        Box(
            modifier = Modifier
                .width(3.5.dp)
                .height(if (largeText) 42.dp else 34.dp)
                .clip(CircleShape)
                .background(color ?: Color.Transparent),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                paragraph.text,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = if (largeText) 18.5.sp else 16.sp,
                    lineHeight = if (largeText) 32.sp else 28.sp,
                ),
                color = KivoInk,
            )
            // isNullOrBlank is true for a missing annotation or a missing note. The row therefore
            // appears only when both exist and the note has visible text, which the annotation!!
            // below relies on.
            if (!annotation?.note.isNullOrBlank()) {
                Spacer(Modifier.height(7.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Rounded.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = KivoInkSoft,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        annotation!!.note,
                        style = MaterialTheme.typography.bodySmall,
                        color = KivoInkSoft,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The chapter's key concepts in one soft card. Nothing is drawn when the chapter has none, but the
 * list item stays, so the number of leading items does not change.
 */
@Composable
private fun ChapterSummaryCard(chapter: Chapter) {
    if (chapter.keyConcepts.isEmpty()) return
    KivoCard(color = KivoPurpleSoft.copy(alpha = 0.5f), contentPadding = PaddingValues(14.dp)) {
        Text("أهم المفاهيم", style = MaterialTheme.typography.titleSmall, color = KivoPurpleDark)
        Spacer(Modifier.height(6.dp))
        chapter.keyConcepts.forEach { concept ->
            Text("• $concept", style = MaterialTheme.typography.bodySmall, color = KivoInk)
        }
    }
}

/**
 * Lists the chapter's annotations in paragraph order. Each entry shows its colour, its note (or
 * the paragraph's text when the note is blank) and its page; tapping it passes the paragraph index
 * to onPeek.
 */
@Composable
private fun NotesPanel(
    annotations: List<Annotation>,
    paragraphs: List<Paragraph>,
    onPeek: (Int) -> Unit,
) {
    KivoCard(contentPadding = PaddingValues(14.dp)) {
        Text("علاماتك (${annotations.size})", style = MaterialTheme.typography.titleSmall, color = KivoInk)
        annotations.sortedBy { it.paragraphIndex }.forEach { annotation ->
            val preview = annotation.note.ifBlank {
                paragraphs.find { it.index == annotation.paragraphIndex }?.text ?: annotation.quote
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onPeek(annotation.paragraphIndex) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(highlighterColor(annotation.color))
                        .border(1.dp, KivoLine, CircleShape),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    preview,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = KivoInkSoft,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text("صفحة ${annotation.page}", style = MaterialTheme.typography.labelSmall, color = KivoInkSoft)
            }
        }
    }
}
