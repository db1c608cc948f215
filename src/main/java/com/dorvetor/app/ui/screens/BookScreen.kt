/*
 * Shows one book's detail page: it asks the view model to load the book, then draws a hero card
 * with progress and actions, status notes, the summary, a details card and one row per chapter.
 * All data comes from the passed KivoUiState, and user actions are passed up through the
 * navigation callbacks. BookHero and ChapterRow are private pieces that only get data and click
 * lambdas, so they hold no state of their own. Each list item is wrapped in KivoReveal with a
 * growing delay, so items appear in order from top to bottom.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.Book
import com.dorvetor.app.data.Chapter
import com.dorvetor.app.ui.components.*
import com.dorvetor.app.ui.theme.*
import kotlinx.coroutines.delay

@Composable
fun BookScreen(
    state: KivoUiState, vm: KivoViewModel, bookId: String,
    onBack: () -> Unit,
    onOpenReader: (bookId: String, chapterId: String) -> Unit,
    onOpenTutor: (context: String, initialQuery: String) -> Unit,
    onStartQuiz: (chapterId: String) -> Unit,
) {
    // Keyed on bookId, so the load runs on the first composition and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(bookId) { vm.loadBook(bookId) }
    val book = state.book
    // Falls back to "nova" when there is no user or no character, and the result is passed to both
    // the loading screen and the footer orb.
    val character = state.me?.character ?: "nova"

    // While loading, or when no book is present, only the top bar shows (plus a spinner if
    // loading) and the early return skips the list. A null book with loading false gives a bare
    // top bar.
    if (state.bookLoading || book == null) {
        Column(Modifier.fillMaxSize().background(KivoWarm)) {
            KivoTopBar("الكتاب", onBack = onBack)
            if (state.bookLoading) LoadingScreen("بنفتح الكتاب…", character)
        }
        return
    }

    // Read once per composition. When the book has no next chapter this is null, and the continue
    // button does nothing.
    val nextChapterId = book.nextChapter?.id

    Column(Modifier.fillMaxSize().background(KivoWarm)) {
        // The trailing refresh button calls loadBook directly, so the user can reload without
        // changing bookId.
        KivoTopBar(
            title = book.title,
            onBack = onBack,
            subtitle = book.subject,
            trailing = { HeaderIconButton(Icons.Rounded.Refresh, { vm.loadBook(bookId) }) },
        )

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                KivoReveal(0xFF3370D6.hex, delayMs = 40) {
                    // Continue opens the reader at the next chapter. The tutor callback gets the
                    // fixed context "book" and a starting question that includes the title.
                    BookHero(book,
                        onContinue = {
                            if (nextChapterId != null) onOpenReader(book.id, nextChapterId)
                        },
                        onTutor = { onOpenTutor("book", "ساعدني أفهم كتاب ${book.title}") })
                }
            }
            // Processing and failed are checked separately, so both notes can appear at the same
            // time.
            if (book.processing) {
                item {
                    KivoReveal(KivoWarning, delayMs = 70) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KivoSpinner(22.dp); Spacer(Modifier.width(10.dp))
                        Text("هنتحدث تلقائياً…",
                            color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                    }
                }
            }
            if (book.failed) {
                item {
                    KivoReveal(0xFFF43369.hex, delayMs = 90) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.ReportProblem, null, Modifier.size(18.dp), KivoWarning)
                        Spacer(Modifier.width(7.dp))
                        // The failure text comes from the book's userFacingStatus, not from a
                        // string in this screen.
                        Text(book.userFacingStatus, color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                    }
                }
            }
            item {
                KivoReveal(0xFFF08331.hex, delayMs = 110) {
                // The item and its reveal are always added, but the card is only drawn when the
                // summary is not empty.
                if (book.summary.isNotEmpty()) {
                    KivoCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("ملخص من KIVO",
                                color = KivoPurpleDark, style = MaterialTheme.typography.titleSmall)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(book.summary, color = KivoInkSoft, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                }
            }
            item {
                KivoReveal(0xFF9133F1.hex, delayMs = 130) {
                KivoCard {
                    Text("تفاصيل الكتاب", color = KivoInk, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    DetailRow(Icons.AutoMirrored.Rounded.MenuBook, "عدد الصفحات", book.pageCount.toString())
                    DetailRow(Icons.Rounded.AccessTime, "وقت مذاكرة مقدر", "${book.estimatedRequiredStudyMinutes} دقيقة")
                    DetailRow(Icons.Rounded.BarChart, "مستوى صعوبة KIVO", book.difficulty)
                    // Only "pdf", "docx" and "text" get their own labels. Any other value,
                    // including an empty one, falls through to the last label.
                    val typeLabel = when (book.sourceType) { "pdf" -> "PDF"; "docx" -> "Word (DOCX)"; "text" -> "نص مباشر"; else -> "تجريبي" }
                    DetailRow(Icons.AutoMirrored.Rounded.InsertDriveFile, "نوع الملف", typeLabel)
                }
                }
            }
            // An empty chapter list shows a placeholder card in place of the rows and the footer
            // hint.
            if (book.chapters.isEmpty()) {
                item {
                    KivoReveal(0xFF3C96F6.hex, delayMs = 150) {
                    KivoCard {
                        Text("لسه KIVO بيقسم الكتاب.", color = KivoInkSoft,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    }
                }
            }
            // Chapter ids are the item keys, so they must be unique in the list, since LazyColumn
            // rejects duplicate keys. Stable keys also let each row keep its state when the list
            // changes.
            itemsIndexed(book.chapters, key = { _, c -> c.id }) { i, ch ->
                KivoReveal(0xFF3DBCC4.hex, delayMs = 170 + i * 22L) {
                ChapterRow(ch, i,
                    onOpen = { onOpenReader(book.id, ch.id) },
                    onQuiz = { onStartQuiz(ch.id) },
                )
                }
            }
            // Shown only when there are chapters, as the counterpart to the placeholder above.
            if (book.chapters.isNotEmpty()) {
                item {
                    KivoReveal(0xFF91A4F6.hex, delayMs = 200) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GlowOrb(character, 34.dp, glow = false)
                        Spacer(Modifier.width(8.dp))
                        Text("اختر فصلاً للمذاكرة، أو اضغط امتحن لاختبار إتقانك للفصل.",
                            color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
                    }
                    }
                }
            }
        }
    }
}

@Composable
private fun BookHero(book: Book, onContinue: () -> Unit, onTutor: () -> Unit) {
    // coverColor must be a string that android.graphics.Color.parseColor accepts, such as
    // "#RRGGBB", or parsing throws. The parsed color tints the gradient and the background circle.
    val base = Color(android.graphics.Color.parseColor(book.coverColor))
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(listOf(KivoWhite, base.copy(alpha = .12f)))),
    ) {
        // Drawn first in the Box, so the circle sits behind the cover and text.
        Canvas(Modifier.matchParentSize()) {
            // The circle is centred on the top edge at 90% of the width, with a radius of 40% of
            // the width, so part of it is cut off by the rounded clip. For a width of 360 px, that
            // is radius 144 at (324, 0).
            drawCircle(base.copy(alpha = .08f), size.width * .4f, Offset(size.width * .9f, 0f))
        }
        Column(Modifier.padding(18.dp)) {
            Row {
                BookCover(book.coverColor, book.title, width = 88.dp, height = 122.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    PillTag(book.subject, KivoPurpleSoft, KivoPurpleDark)
                    Spacer(Modifier.height(7.dp))
                    Text(book.title, color = KivoInk, style = MaterialTheme.typography.headlineSmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    // Demo books show a fixed label. Other books show the page count and the
                    // upper-cased source type, so "pdf" becomes "PDF".
                    Text(
                        if (book.isDemo) "كتاب البداية من KIVO"
                        else "${book.pageCount} صفحة · ${book.sourceType.uppercase()}",
                        color = KivoInkSoft, style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    // progress is treated as a percent, so 45 becomes a fill of 0.45.
                    KivoProgressBar(book.progress / 100f, height = 7.dp)
                    Spacer(Modifier.height(5.dp))
                    Row {
                        Text("${book.progress}%", color = KivoPurpleDark,
                            style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.weight(1f))
                        // The counts come from the book's own fields, not from the size of the
                        // chapters list.
                        Text("${book.chaptersCompleted}/${book.chaptersTotal} شابتر",
                            color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A 1.2 to 1 weight split gives the primary button about 55% of the width left
                // after the 10 dp gap.
                Box(Modifier.weight(1.2f)) {
                    KivoPrimaryButton(
                        text = if (book.progress == 0) "ابدأ الشابتر" else "استمر",
                        onClick = onContinue, modifier = Modifier.fillMaxWidth(),
                        trailingIcon = Icons.AutoMirrored.Rounded.ArrowForward,
                    )
                }
                Box(Modifier.weight(1f)) {
                    KivoSecondaryButton("اسأل KIVO", onTutor, Modifier.fillMaxWidth(), Icons.Rounded.AutoAwesome)
                }
            }
        }
    }
}

/**
 * Draws a small tinted chip; icon is a plain string shown as 13 sp text, not an image vector.
 */
@Composable
private fun StatPill(value: String, label: String, icon: String, bg: Color, fg: Color) {
    Row(
        Modifier.clip(RoundedCornerShape(14.dp)).background(bg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 13.sp); Spacer(Modifier.width(5.dp))
        Text(value, color = fg, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.width(3.dp))
        Text(label, color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ChapterRow(chapter: Chapter, index: Int, onOpen: () -> Unit, onQuiz: () -> Unit) {
    KivoCard(onClick = onOpen, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Completed takes priority over studying, so a chapter flagged as both gets the mint
            // badge.
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(14.dp)).background(
                    when {
                        chapter.completed -> KivoMint
                        chapter.studying -> KivoPurple
                        else -> KivoPurpleSoft
                    }
                ),
                contentAlignment = Alignment.Center,
            ) {
                // Completed chapters show a check icon instead of a number. Others show index + 1,
                // so the first chapter reads 1.
                if (chapter.completed) Icon(Icons.Rounded.CheckCircle, null, Modifier.size(22.dp), KivoWhite)
                else Text((index + 1).toString(),
                    color = if (chapter.studying) KivoWhite else KivoPurpleDark,
                    style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(chapter.title, color = KivoInk, style = MaterialTheme.typography.titleSmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(2.dp))
                // Mastery is shown as a raw percent next to the page range, for example "12–30 ·
                // 70%".
                Text("صفحات ${chapter.pageStart}–${chapter.pageEnd} · ${chapter.mastery}% إتقان",
                    color = KivoInkSoft, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(7.dp))
                // Mastery maps to a fraction the same way as the book progress, so 70 fills 0.7. A
                // completed chapter gets a two-stop mint gradient, which draws as a single flat
                // colour.
                KivoProgressBar(
                    progress = chapter.mastery / 100f, height = 5.dp,
                    brush = Brush.horizontalGradient(
                        if (chapter.completed) listOf(KivoMint, KivoMint)
                        else listOf(KivoPurple, KivoPurple.copy(alpha = .55f)),
                    ),
                )
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // This box has its own clickable inside the card's clickable, so a tap on it runs
                // onQuiz instead of the card's onOpen.
                Box(
                    Modifier.clip(RoundedCornerShape(11.dp)).background(KivoPurpleSoft)
                        .clickable(onClick = onQuiz)
                        .padding(horizontal = 9.dp, vertical = 7.dp),
                ) {
                    Text("امتحن", color = KivoPurpleDark, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(5.dp))
                // The status word uses the same completed-then-studying order as the badge colour,
                // so the two always agree.
                Text(
                    when {
                        chapter.completed -> "خلصت"
                        chapter.studying -> "بتذاكر"
                        else -> "لسه"
                    },
                    color = if (chapter.completed) KivoMint else KivoInkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** An ARGB literal such as 0xFF3370D6 read as a colour. */
private val Long.hex get() = Color(this)

/**
 * Holds its content invisible for delayMs, then fades it in while it rises 16 dp into place; a
 * faint wash of the accent colour behind it fades out at the same time. An item that has finished
 * its entrance keeps it when the list scrolls it away and back.
 */
@Composable
private fun KivoReveal(accent: Color, delayMs: Long, content: @Composable () -> Unit) {
    var shown by rememberSaveable { mutableStateOf(false) }
    val progress = remember { Animatable(if (shown) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!shown) {
            delay(delayMs)
            progress.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
            shown = true
        }
    }
    Box(
        Modifier
            .drawBehind {
                if (progress.value > 0f) drawRoundRect(accent.copy(alpha = .14f * (1f - progress.value)),
                    cornerRadius = CornerRadius(24.dp.toPx()))
            }
            .graphicsLayer { alpha = progress.value; translationY = (1f - progress.value) * 16.dp.toPx() },
    ) { content() }
}

@Composable
private fun KivoSpinner(size: Dp) {
    CircularProgressIndicator(Modifier.size(size), color = KivoPurple, strokeWidth = 2.5.dp)
}

/** One line of the details card: icon and label at the start, the value at the end. */
@Composable
private fun DetailRow(icon: ImageVector, label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(17.dp), KivoPurple)
        Spacer(Modifier.width(8.dp))
        Text(label, color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.weight(1f))
        Text(value, color = KivoInk, style = MaterialTheme.typography.labelLarge)
    }
}

/** The learner's mascot in a round orb; its one call passes glow = false, so it draws no halo. */
@Composable
private fun GlowOrb(characterId: String, size: Dp, @Suppress("UNUSED_PARAMETER") glow: Boolean) =
    MascotAvatar(characterId, size)
