package com.dorvetor.app

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * coroutineScope returns only after all four loads finish; one failure cancels the rest.
 */
private suspend fun KivoViewModel.loadEverythingScope() = coroutineScope {
    launch { loadBooksInternal(false) }
    launch { loadRoomsInternal() }
    launch { loadLeaderboardInternal(_state.value.leaderboardScope) }
    launch { loadNotebooksInternal() }
}
