package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.BookScreen

/** Book detail route of the logged-in navigation graph. */
private class LoggedInBookRoute(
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
        // The reader route takes the book id from this route and ignores the first callback
        // argument, while the tutor route uses the id the screen passes.
        BookScreen(
            state = state,
            vm = vm,
            bookId = bookId,
            onBack = { nav.popBackStack() },
            onReadChapter = { _, chapterId -> nav.navigate("reader/$bookId/$chapterId") },
            onTutor = { id, chapterId ->
                // A missing or blank chapter opens the tutor for the whole book.
                val chapterQuery = chapterId?.takeIf { it.isNotBlank() }?.let { "?chapterId=$it" }.orEmpty()
                nav.navigate("tutor/$id$chapterQuery")
            },
            onQuiz = { chapterId -> nav.navigate("quiz/$chapterId") },
        )
    }
}
