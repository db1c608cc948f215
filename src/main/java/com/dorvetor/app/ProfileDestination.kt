/*
 * Connects ProfileScreen to navigation. The notebooks shortcut pushes the notebooks route, while
 * the add-book action goes through selectTab with the library route instead of a plain navigate.
 */
package com.dorvetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvetor.app.ui.screens.ProfileScreen

class ProfileDestination(
    private val vm: KivoViewModel,
    private val nav: NavHostController,
    private val uiState: State<KivoUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = uiState.value
        ProfileScreen(
            state,
            vm,
            onOpenNotebooks = { nav.navigate("notebooks") },
            onOpenAddBook = { nav.selectTab("library") },
        )
    }
}
