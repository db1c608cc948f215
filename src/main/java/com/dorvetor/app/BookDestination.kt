package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.BookScreen

/** Book detail route of the logged-in navigation graph. */
internal class BookDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(composable: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "bookId" argument becomes an empty string rather than null.
        val bookId = entry.arguments?.getString("bookId").orEmpty()
        // Reading the state value here makes this route recompose whenever the UI state changes.
        val state = uiState.value
        // The reader and tutor routes take the book id from this route: the screen's tutor button
        // passes a context word and a question, not ids, and opens the tutor on the whole book.
        BookScreen(
            state = state,
            vm = vm,
            bookId = bookId,
            onBack = { nav.popBackStack() },
            onOpenReader = { _, chapterId -> nav.navigate("reader/$bookId/$chapterId") },
            onOpenTutor = { _, _ -> nav.navigate("tutor/$bookId") },
            onStartQuiz = { chapterId -> nav.navigate("quiz/$chapterId") },
        )
    }
}
