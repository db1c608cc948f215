/*
 * Builds the signed-in user's profile from a JSON object, with every field read through small
 * helper accessors that take optional fallback values. Nested objects and arrays are passed to the
 * `from` parsers of the matching types.
 */
package com.dorvetor.app.data

import org.json.JSONObject

/**
 * Current user profile with XP/level progress, daily goal, missions, achievements,
 * due reviews and weekly activity, parsed from JSON.
 */
data class Me(
    val id: String,
    val name: String,
    val character: String,
    val characterMeta: CharacterInfo,
    val university: String,
    val dailyGoalMinutes: Int,
    val xpTotal: Int,
    val weeklyXp: Int,
    val streak: Int,
    val focusSecondsTotal: Int,
    val level: Int,
    val levelTitle: String,
    val levelBaseXp: Int,
    val nextLevelXp: Int,
    val xpIntoLevel: Int,
    val xpForNext: Int,
    val progress: Float,
    val stats: Stats,
    val goalMinutesToday: Int,
    val goalPercent: Int,
    val missions: List<Mission>,
    val achievements: List<Achievement>,
    val dueReviews: List<DueReview>,
    val weeklyActivity: List<WeeklyDay>,
    val continueChapter: ContinueChapter?,
    val quote: String,
    val soundOn: Boolean,
    val reduceMotion: Boolean,
) {
    /**
     * The companion exists only to hold the `from` factory, so callers build a `Me` as
     * `Me.from(json)` without an instance.
     */
    companion object {
        /**
         * Fills one constructor argument per JSON key. Nested parsers receive an empty
         * `JSONObject` when their key has no object, so they still run and apply their own
         * defaults. `progress` is clamped to 0..1, so a value of 1.3 becomes 1.0 and -0.2 becomes
         * 0.0.
         */
        fun from(o: JSONObject): Me {
            // Reading `daily_goal` once lets `minutes_today` and `percent` come from the same
            // object. An absent goal falls back to an empty object, so both values take the `num`
            // fallback instead of failing.
            val goal = o.obj("daily_goal") ?: JSONObject()
            // `continueChapter` is the only nested object left null when absent; the others get an
            // empty-object fallback.
            return Me(
                id = o.str("id"),
                name = o.str("name"),
                character = o.str("character", "nova"),
                characterMeta = CharacterInfo.from(o.obj("character_meta") ?: JSONObject()),
                university = o.str("university"),
                dailyGoalMinutes = o.num("daily_goal_minutes", 60),
                xpTotal = o.num("xp_total"),
                weeklyXp = o.num("weekly_xp"),
                streak = o.num("streak"),
                focusSecondsTotal = o.num("focus_seconds_total"),
                level = o.num("level", 1),
                levelTitle = o.str("level_title", "مبتدئ"),
                levelBaseXp = o.num("level_base_xp"),
                nextLevelXp = o.num("next_level_xp", 100),
                xpIntoLevel = o.num("xp_into_level"),
                xpForNext = o.num("xp_for_next", 100),
                progress = o.dbl("progress").toFloat().coerceIn(0f, 1f),
                stats = Stats.from(o.obj("stats") ?: JSONObject()),
                goalMinutesToday = goal.num("minutes_today"),
                goalPercent = goal.num("percent"),
                missions = o.arr("missions").objects().map { Mission.from(it) },
                achievements = o.arr("achievements").objects().map { Achievement.from(it) },
                dueReviews = o.arr("due_reviews").objects().map { DueReview.from(it) },
                weeklyActivity = o.arr("weekly_activity").objects().map { WeeklyDay.from(it) },
                continueChapter = o.obj("continue_chapter")?.let { ContinueChapter.from(it) },
                quote = o.str("quote"),
                soundOn = o.bool("sound_on", true),
                reduceMotion = o.bool("reduce_motion"),
            )
        }
    }
}
