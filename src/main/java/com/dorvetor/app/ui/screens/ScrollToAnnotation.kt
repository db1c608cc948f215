package com.dorvetor.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.dorvetor.app.data.Annotation

/**
 * Paragraph 0 maps to list item 3.
 */
internal suspend fun scrollToAnnotation(listState: LazyListState, annotation: Annotation) {
    // Paragraph items follow the list's leading items, hence the offset.
    listState.animateScrollToItem(annotation.paragraphIndex + 3)
}
