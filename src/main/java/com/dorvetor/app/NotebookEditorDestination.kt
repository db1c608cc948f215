/*
 * Renders NotebookEditorScreen for the current back-stack entry, taking the notebook id from the
 * entry's arguments and popping the stack when the screen asks to go back.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.NotebookEditorScreen

class NotebookEditorDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or key gives an empty string instead of null, so the screen
        // always receives a non-null id.
        val id = entry.arguments?.getString("notebookId").orEmpty()
        val state = uiState.value
        NotebookEditorScreen(state, vm, id, onBack = { nav.popBackStack() })
    }
}
