/*
 * Renders one chapter's quiz by reading chapterId from the back stack entry and the shared UI
 * state, then giving QuizScreen callbacks to go back or to move on to the reader or tutor.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.QuizScreen

internal class QuizDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>
) {
    @Composable
    internal fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument becomes an empty string rather than null.
        val chapterId = entry.arguments?.getString("chapterId").orEmpty()
        val state = uiState.value
        QuizScreen(
            state = state,
            vm = vm,
            chapterId = chapterId,
            onBack = { nav.popBackStack() },
            onReaderClick = { bookId, id ->
                nav.navigate("reader/$bookId/$id") {
                    // Pops up to and including the quiz entry before pushing the reader, so Back
                    // from the reader skips the quiz; the tutor callback does the same.
                    popUpTo("quiz/{chapterId}") { inclusive = true }
                }
            },
            onTutorClick = { bookId, tutorChapterId ->
                val tutorRoute = if (tutorChapterId.isNullOrBlank()) {
                    "tutor/$bookId"
                } else {
                    "tutor/$bookId?chapterId=$tutorChapterId"
                }
                nav.navigate(tutorRoute) {
                    popUpTo("quiz/{chapterId}") { inclusive = true }
                }
            },
        )
    }
}
