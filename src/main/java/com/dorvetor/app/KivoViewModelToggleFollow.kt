package com.dorvetor.app

private suspend fun KivoViewModel.toggleFollow(currentlyFollowing: Boolean, entryId: String) {
    try {
        if (currentlyFollowing) {
            api.delete("/api/users/$entryId/follow")
        } else {
            api.post("/api/users/$entryId/follow")
        }
        // The board is patched only after the request succeeds; failures go to fail and leave it
        // unchanged.
        val board = _state.value.leaderboard
        // With no board loaded, nothing is patched and no message is shown.
        if (board != null) {
            val updated = board.copy(
                entries = board.entries.map { e ->
                    if (e.userId == entryId) e.copy(isFollowing = !currentlyFollowing) else e
                }
            )
            update {
                it.copy(
                    leaderboard = updated,
                    message = if (currentlyFollowing) "شلت المتابعة." else "بقيتوا أصحاب! 💜"
                )
            }
            if (_state.value.leaderboardScope == "friends") {
                loadLeaderboardInternal("friends")
            }
        }
    } catch (t: Throwable) {
        fail(t)
    }
}
