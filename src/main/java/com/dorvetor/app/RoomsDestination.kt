/*
 * Lists rooms through RoomsScreen with the current shared UI state and turns a room selection into
 * a push of a room route built from its id.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.RoomsScreen

class RoomsDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = uiState.value
        // Selecting room 12 pushes the route room/12 onto the back stack.
        RoomsScreen(state, vm, onOpenRoom = { id -> nav.navigate("room/$id") })
    }
}
