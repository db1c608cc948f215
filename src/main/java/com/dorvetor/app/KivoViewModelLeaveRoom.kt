package com.dorvetor.app

private suspend fun KivoViewModel.leaveRoom(finalSeconds: Int, roomId: String, subject: String) {
    try {
        // Zero seconds are not reported as focus time, but the leave call is still sent.
        if (finalSeconds > 0) {
            api.focus(roomId, finalSeconds, "idle", subject)
        }
        api.post("/api/rooms/$roomId/leave")
    } catch (t: Throwable) {
        // Leaving is best effort; the room is cleared and the list reloaded either way.
    } finally {
        update { it.copy(activeRoom = null) }
        loadRoomsInternal()
    }
}
