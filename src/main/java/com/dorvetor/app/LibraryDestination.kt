/*
 * Adapts the library route to LibraryScreen by passing it the shared UI state and view model. The
 * screen's requests to open a book, the notebook list or a single notebook become navigate calls
 * on the held controller, with ids put into the route string.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.LibraryScreen

class LibraryDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State's value inside the composable makes it recompose each time a new
        // KivoUiState is published.
        val state = uiState.value
        LibraryScreen(
            state,
            vm,
            onOpenBook = { id -> nav.navigate("book/$id") },
            onOpenNotebooks = { nav.navigate("notebooks") },
            onOpenNotebook = { id -> nav.navigate("notebook/$id") },
        )
    }
}
