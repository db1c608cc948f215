/*
 * Shows NotebooksScreen with the latest shared UI state. Back pops the controller's stack, and
 * choosing a notebook pushes a route built from its id.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.NotebooksScreen

class NotebooksDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = uiState.value
        NotebooksScreen(
            state,
            vm,
            onBack = { nav.popBackStack() },
            onOpenNotebook = { id -> nav.navigate("notebook/$id") },
        )
    }
}
