/*
 * Renders a full-width primary button as a lazy list item that opens the reader at the book's next
 * chapter, or calls onClose when the book has no next chapter.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dorvetor.app.data.QuizResult
import com.dorvetor.app.ui.components.KivoPrimaryButton

@Composable
internal fun LazyItemScope.QuizResultNextButtonItem(
    result: QuizResult,
    onOpenReader: (bookId: String, chapterId: String?) -> Unit,
    onClose: () -> Unit,
) {
    // Both the label and the click action branch on whether nextChapter is null, so the text
    // always matches where a tap leads.
    KivoPrimaryButton(
        text = if (result.book.nextChapter != null) "كمّل للشابتر الجاي" else "ارجع للكتاب",
        onClick = {
            val next = result.book.nextChapter
            if (next != null) onOpenReader(result.book.id, next.id) else onClose()
        },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.AutoMirrored.Rounded.ArrowForward,
    )
}
