/*
 * MainActivity shows KivoApp inside KivoTheme with one view model, and KivoApp drives everything
 * from that view model's state. The state is collected once, and a change to it recomposes the
 * app. A toast or error in it is shown once in the snackbar and then cleared. The booting and
 * needsOnboarding flags decide whether the loading screen, onboarding or the navigation host
 * appears. KivoNavHost builds each route's destination object once, each sharing the same view
 * model, nav controller and state holder, and maps route templates to them. selectTab is the
 * common way to switch top-level tabs, used by the bottom bar and by destinations.
 */
package com.dorvetor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dorvetor.app.ui.components.LoadingScreen
import com.dorvetor.app.ui.screens.OnboardingScreen
import com.dorvetor.app.ui.theme.KivoTheme

/** The launcher activity: the theme, the one view model, and onboarding or the app's navigation. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the instance to the activity, so it survives configuration changes and
     * every route below gets this same object.
     */
    private val vm: KivoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { KivoTheme { KivoApp(vm) } }
    }
}

/**
 * Each route here must equal a composable route in KivoNavHost: the bottom bar appears only when
 * the current route is one of these five, so detail routes such as "book/{bookId}" hide it.
 */
private val tabs = listOf(
    TabSpec("home", "الرئيسية", Icons.Rounded.Home),
    TabSpec("library", "المكتبة", Icons.AutoMirrored.Rounded.MenuBook),
    TabSpec("rooms", "الرومات", Icons.Rounded.Groups),
    TabSpec("rank", "الترتيب", Icons.Rounded.EmojiEvents),
    TabSpec("profile", "البروفايل", Icons.Rounded.Person),
)

/** Switches to a tab, keeping each tab's own back stack and state. */
fun NavHostController.selectTab(route: String) = navigate(route) {
    // Popping to the start destination keeps the stack at home plus at most one tab, and saveState
    // stores the left tab's stack so restoreState can bring it back. launchSingleTop stops a tap
    // on the current tab from stacking a second copy.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

@Composable
private fun KivoApp(vm: KivoViewModel) {
    val state = vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Toasts and errors each show once, then are cleared from the state.
    LaunchedEffect(state.value.toast) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearToast runs
        // after it was seen. A new toast value restarts the effect and cancels the wait on the old
        // one.
        state.value.toast?.let { snackbar.showSnackbar(it); vm.clearToast() }
    }
    LaunchedEffect(state.value.error) {
        state.value.error?.let { snackbar.showSnackbar(it); vm.clearError() }
    }
    val nav = rememberNavController()
    // This recomposes on every navigation. current holds the route template, for example
    // "book/{bookId}", not the filled-in path, which is why it can be compared with the tab
    // routes.
    val entry by nav.currentBackStackEntryAsState()
    val current = entry?.destination?.route
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (!state.value.booting && !state.value.needsOnboarding && tabs.any { it.route == current }) {
                NavigationBar {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = current == tab.route,
                            onClick = { nav.selectTab(tab.route) },
                            icon = { Icon(tab.icon, null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        when {
            // While booting the user may not be loaded yet, so me can be null and the mascot falls
            // back to "nova".
            state.value.booting -> LoadingScreen("ثانية واحدة…", state.value.me?.character ?: "nova")
            state.value.needsOnboarding -> OnboardingScreen(state.value, vm)
            else -> KivoNavHost(vm, nav, state, Modifier.padding(padding))
        }
    }
}

@Composable
private fun KivoNavHost(vm: KivoViewModel, nav: NavHostController, state: State<KivoUiState>, modifier: Modifier) {
    // remember keeps each destination object across recompositions. They hold the State, not a
    // snapshot, so each reads the latest value when its route recomposes.
    val home = remember { HomeDestination(vm, nav, state) }
    val library = remember { LibraryDestination(vm, nav, state) }
    val book = remember { BookDestination(vm, nav, state) }
    val reader = remember { ReaderDestination(vm, nav, state) }
    val quiz = remember { QuizDestination(vm, nav, state) }
    val tutor = remember { TutorDestination(vm, nav, state) }
    val rooms = remember { RoomsDestination(vm, nav, state) }
    val room = remember { RoomDestination(vm, nav, state) }
    val rank = remember { RankDestination(vm, state) }
    val profile = remember { ProfileDestination(vm, nav, state) }
    val notebooks = remember { NotebooksDestination(vm, nav, state) }
    val notebook = remember { NotebookEditorDestination(vm, nav, state) }
    // The paths the destinations build, such as "reader/$bookId/$chapterId", must match these
    // templates or navigate fails to find a route.
    NavHost(nav, startDestination = "home", modifier = modifier) {
        // Home, reader, quiz and tutor declare invoke as an extension on AnimatedContentScope, so
        // they are called through with. The others take the scope as a first argument.
        composable("home") { with(home) { invoke(it) } }
        composable("library") { library(this, it) }
        composable("rooms") { rooms(this, it) }
        composable("rank") { rank(this, it) }
        composable("profile") { profile(this, it) }
        composable("book/{bookId}") { book(this, it) }
        composable("reader/{bookId}/{chapterId}") { with(reader) { invoke(it) } }
        composable("quiz/{chapterId}") { with(quiz) { invoke(it) } }
        // chapterId is an optional query argument defaulting to null, so both "tutor/b1" and
        // "tutor/b1?chapterId=c2" reach this route.
        composable(
            "tutor/{bookId}?chapterId={chapterId}",
            arguments = listOf(navArgument("chapterId") { nullable = true; defaultValue = null }),
        ) { with(tutor) { invoke(it) } }
        composable("room/{roomId}") { room(this, it) }
        composable("notebooks") { notebooks(this, it) }
        composable("notebook/{notebookId}") { notebook(this, it) }
    }
}
