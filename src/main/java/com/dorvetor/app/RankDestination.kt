/*
 * Displays RankScreen from the shared state and view model. Unlike the other destinations, it
 * holds no navigation controller, so no route changes start from here.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.dorvetor.app.ui.screens.RankScreen

class RankDestination(
    private val vm: KivoViewModel,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = uiState.value
        RankScreen(state, vm)
    }
}
