/*
 * ReaderDestination opens the reader route: it reads both ids from the back stack entry and hands
 * them, the shared view model and the current state to ReaderScreen. The callbacks it passes pop
 * back or push the chapter's quiz on top of the reader.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.ReaderScreen

internal class ReaderDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>
) {
    @Composable
    internal fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Missing arguments become empty strings, so ReaderScreen always gets non-null ids and
        // must handle "" itself.
        val bookId = entry.arguments?.getString("bookId").orEmpty()
        val chapterId = entry.arguments?.getString("chapterId").orEmpty()
        val state = uiState.value
        // onStartQuiz pushes the quiz above this reader. Back from the quiz therefore returns to
        // this reader unless the quiz replaces itself.
        ReaderScreen(
            state = state,
            vm = vm,
            bookId = bookId,
            chapterId = chapterId,
            onBack = { nav.popBackStack() },
            onStartQuiz = { id -> nav.navigate("quiz/$id") },
        )
    }
}
