/*
 * Renders RoomScreen for a single room, taking its id from the entry's roomId argument and popping
 * the stack when the screen asks to go back.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.RoomScreen

class RoomDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // orEmpty turns an absent bundle or key into an empty string, so the room id parameter
        // stays non-null.
        val roomId = entry.arguments?.getString("roomId").orEmpty()
        val state = uiState.value
        RoomScreen(state, vm, roomId, onBack = { nav.popBackStack() })
    }
}
