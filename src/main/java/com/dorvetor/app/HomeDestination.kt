/*
 * Renders the home route by reading the shared UI state and giving HomeScreen callbacks that turn
 * each user action into navigation, either by pushing routes such as "room/$roomId" or by
 * switching tabs through selectTab.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.HomeScreen

internal class HomeDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>
) {
    /**
     * Reading uiState.value inside this composable makes it recompose whenever the UI state
     * changes.
     */
    @Composable
    internal fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val state = uiState.value
        // IDs are put straight into route strings, so bookId "b1" and chapterId "c2" give
        // "reader/b1/c2", while library, rooms and rank go through selectTab rather than navigate.
        HomeScreen(
            state = state,
            vm = vm,
            onOpenProfile = { nav.navigate("profile") },
            onOpenLibrary = { nav.selectTab("library") },
            onOpenRooms = { nav.selectTab("rooms") },
            onOpenRoom = { roomId -> nav.navigate("room/$roomId") },
            onReadChapter = { bookId, chapterId -> nav.navigate("reader/$bookId/$chapterId") },
            onOpenBook = { bookId -> nav.navigate("book/$bookId") },
            onQuizChapter = { chapterId -> nav.navigate("quiz/$chapterId") },
            onOpenRank = { nav.selectTab("rank") },
        )
    }
}
