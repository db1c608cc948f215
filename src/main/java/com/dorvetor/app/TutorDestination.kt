/*
 * Renders the tutor for a book by reading bookId and an optional chapterId from the entry, then
 * passing them with the shared UI state to TutorScreen.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.TutorScreen

internal class TutorDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>
) {
    @Composable
    internal fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val bookId = entry.arguments?.getString("bookId").orEmpty()
        // A blank chapterId is treated as absent, so TutorScreen receives null both when the
        // argument is missing and when it is empty or whitespace.
        val chapterId = entry.arguments?.getString("chapterId")?.takeIf { it.isNotBlank() }
        val state = uiState.value
        TutorScreen(
            state = state,
            vm = vm,
            bookId = bookId,
            chapterId = chapterId,
            onBack = { nav.popBackStack() },
            onReaderClick = { id -> nav.navigate("reader/$bookId/${id}") },
        )
    }
}
