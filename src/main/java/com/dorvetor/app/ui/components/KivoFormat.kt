package com.dorvetor.app.ui.components

import java.text.NumberFormat
import java.util.Locale

/**
 * A focus time in seconds as hours and minutes, e.g. 4500 gives "1س 15د", 3600 gives "1س" and 90
 * gives "1د". Leftover seconds are dropped, and anything below a minute, or negative, gives "0د".
 */
fun formatDuration(seconds: Int): String {
    val totalMinutes = seconds.coerceAtLeast(0) / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        hours == 0 -> "${minutes}د"
        minutes == 0 -> "${hours}س"
        else -> "${hours}س ${minutes}د"
    }
}

/** Total XP with thousands separators, e.g. 12345 gives "12,345 XP", as the leaderboard shows it. */
fun xpLabel(xp: Int): String =
    NumberFormat.getIntegerInstance(Locale.US).format(xp) + " XP"
