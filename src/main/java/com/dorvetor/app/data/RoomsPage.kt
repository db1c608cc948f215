/*
 * Pairs one page of room previews with the live student count.
 */
package com.dorvetor.app.data

data class RoomsPage(val rooms: List<RoomPreview>, val liveStudents: Int)
