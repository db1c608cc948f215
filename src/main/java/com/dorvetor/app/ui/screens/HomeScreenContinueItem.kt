/*
 * Renders the home screen's continue-reading card as a lazy-list item, choosing one of two layouts
 * from me.continueChapter. When it is null, a prompt card sends the user to the library through
 * onOpenLibrary. Otherwise a card shows the chapter's book cover, titles and mastery progress, and
 * a click passes the book id and chapter id, in that order, to onOpenReader. The cover colour is
 * looked up in state.books, falling back to the character's colour.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dorvetor.app.KivoUiState
import com.dorvetor.app.data.ContinueChapter
import com.dorvetor.app.data.KivoCharacter
import com.dorvetor.app.data.Me
import com.dorvetor.app.ui.components.BookCover
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoProgressBar
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWhite

@Composable
internal fun LazyItemScope.HomeScreenContinueItem(me: Me, state: KivoUiState, character: KivoCharacter, onOpenLibrary: () -> Unit, onOpenReader: (String, String) -> Unit) {
    // Read once into a local so the null check and every later use see the same value.
    val continueChapter: ContinueChapter? = me.continueChapter
    if (continueChapter == null) {
        KivoCard(onClick = onOpenLibrary) {
            Row {
                Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(KivoPurpleSoft), contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Rounded.MenuBook, contentDescription = null, tint = KivoPurple)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the badge and spacer,
                // which keeps the arrow pinned to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("ابدأ أول كتاب", style = MaterialTheme.typography.titleMedium)
                    Text("افتح المكتبة وابدأ رحلة التعلم", color = KivoInkSoft, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = null, tint = KivoPurple)
            }
        }
        // The early return keeps the reader card below from being emitted when there is no chapter
        // to continue, so only one card is ever shown.
        return
    }

    // continueChapter is a local val, so its non-null check still holds inside this click lambda.
    KivoCard(onClick = { onOpenReader(continueChapter.bookId, continueChapter.chapterId) }, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This is a linear search by id. If no book in state.books has continueChapter.bookId,
            // or the match yields no coverColor, character.color is used instead.
            val coverColor = state.books.firstOrNull { it.id == continueChapter.bookId }?.coverColor ?: character.color
            BookCover(color = coverColor, title = continueChapter.bookTitle, width = 58.dp, height = 82.dp)
            Spacer(Modifier.width(13.dp))
            Column(modifier = Modifier.weight(1f)) {
                // maxLines = 1 with an ellipsis keeps long book or chapter titles from growing the
                // text column beside the fixed 82dp cover.
                Text(continueChapter.bookTitle, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, color = KivoInk)
                Text(continueChapter.chapterTitle, style = MaterialTheme.typography.bodySmall, color = KivoInkSoft, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                // mastery is divided by 100f to turn the percentage into a fraction, so 45 becomes
                // 0.45f. The undivided number is printed in the label below.
                KivoProgressBar(progress = continueChapter.mastery / 100f, height = 6.dp)
                Spacer(Modifier.height(4.dp))
                Text("${continueChapter.mastery}% إتقان", style = MaterialTheme.typography.labelSmall, color = KivoInkSoft)
            }
            Spacer(Modifier.width(8.dp))
            // This arrow badge is decorative and has no click handler of its own, so a tap
            // anywhere on the card opens the reader.
            Box(modifier = Modifier.size(38.dp).clip(CircleShape).background(KivoPurple), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = null, tint = KivoWhite, modifier = Modifier.size(20.dp))
            }
        }
    }
}
