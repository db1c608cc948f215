// Replacement for the app's backend, for local runs and tests (not the real server).
// A learner on the stub: profile, XP and the level ladder, days of activity (streak, weekly
// activity, today's goal and missions), achievements, due reviews, and the "me" answer.
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Learner {
    static final class Day {
        long focusSeconds;
        int xp, quizzes;
        final Set<String> read = new HashSet<>();
        final Set<String> rewarded = new HashSet<>();

        boolean active() { return focusSeconds > 0 || xp > 0 || quizzes > 0 || !read.isEmpty(); }
    }

    static final class Review {
        final String id, concept;
        final StubBackend.Chapter chapter;
        Review(String id, String concept, StubBackend.Chapter chapter) { this.id = id; this.concept = concept; this.chapter = chapter; }
    }

    final String id, token;
    String name, character, university;
    int dailyGoalMinutes;
    boolean soundOn = true, reduceMotion;
    int xp, quizzes, perfectQuizzes, focusCarry;
    long focusSeconds, seen;
    StubBackend.Chapter continueChapter;
    final Set<String> following = new LinkedHashSet<>();
    final TreeMap<LocalDate, Day> days = new TreeMap<>();
    final Map<String, Review> reviews = new LinkedHashMap<>();   // chapter id + concept -> review

    Learner(String id, String token, String name, String character, String university, int goal) {
        this.id = id;
        this.token = token;
        this.name = name;
        this.character = character;
        this.university = university;
        this.dailyGoalMinutes = goal;
    }

    // ─── XP and levels: level L starts at 50·L·(L−1) XP (0, 100, 300, 600, 1000, …) ───

    static int levelBase(int level) { return 50 * level * (level - 1); }

    static int level(int xp) {
        int l = 1;
        while (levelBase(l + 1) <= xp) l++;
        return l;
    }

    static String levelTitle(int level) {
        return level < 3 ? "مبتدئ" : level < 5 ? "مستكشف" : level < 10 ? "باحث" : "أسطورة";
    }

    static String stage(int level) {
        return level < 3 ? "starter" : level < 5 ? "explorer" : level < 10 ? "scholar" : "legend";
    }

    int level() { return level(xp); }

    Day today() { return days.computeIfAbsent(LocalDate.now(), d -> new Day()); }

    void addXp(int n) {
        xp += n;
        today().xp += n;
    }

    /** Focus time: counted for today and the total, one XP per full minute. */
    void addFocus(int seconds) {
        focusSeconds += seconds;
        today().focusSeconds += seconds;
        focusCarry += seconds;
        addXp(focusCarry / 60);
        focusCarry %= 60;
    }

    int streak() {
        LocalDate d = LocalDate.now();
        if (!active(d)) d = d.minusDays(1);
        int n = 0;
        while (active(d)) { n++; d = d.minusDays(1); }
        return n;
    }

    private boolean active(LocalDate d) {
        Day day = days.get(d);
        return day != null && day.active();
    }

    int weeklyXp() {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        int sum = 0;
        for (Day d : days.tailMap(monday, true).values()) sum += d.xp;
        return sum;
    }

    // ─── missions and achievements ────────────────────────────────────

    private JSONArray missions() throws JSONException {
        Day t = days.getOrDefault(LocalDate.now(), new Day());
        JSONArray a = new JSONArray();
        a.put(mission("read", "اقرا شابتر", "افتح أي شابتر واقراه", "📖", t.read.size(), 1, "شابتر", 10));
        a.put(mission("quiz", "خلّص كويز", "حل امتحان على أي شابتر", "🎯", t.quizzes, 1, "كويز", 20));
        a.put(mission("focus", "ركّز هدفك اليومي", dailyGoalMinutes + " دقيقة تركيز في روم", "⏱️",
            (int) (t.focusSeconds / 60), dailyGoalMinutes, "دقيقة", 30));
        return a;
    }

    private static JSONObject mission(String id, String title, String sub, String icon, int progress, int target,
                                      String unit, int xp) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("subtitle", sub).put("icon", icon)
            .put("progress", Math.min(progress, target)).put("target", target).put("unit", unit).put("xp", xp)
            .put("done", progress >= target);
    }

    /** Gives each of today's missions its XP once, when it is done. */
    void rewardMissions() throws JSONException {
        JSONArray m = missions();
        for (int i = 0; i < m.length(); i++) {
            JSONObject o = m.getJSONObject(i);
            if (o.getBoolean("done") && today().rewarded.add(o.getString("id"))) addXp(o.getInt("xp"));
        }
    }

    private JSONArray achievements(int books, int chaptersCompleted) throws JSONException {
        JSONArray a = new JSONArray();
        a.put(achievement("first_book", "أول كتاب", "ارفع أول كتاب ليك", "📚", 1, books));
        a.put(achievement("chapters_5", "خمس شباتر", "خلّص 5 شباتر", "✅", 5, chaptersCompleted));
        a.put(achievement("quizzes_10", "عشر امتحانات", "حل 10 امتحانات", "🎯", 10, quizzes));
        a.put(achievement("perfect", "الدرجة النهائية", "جيب الدرجة النهائية في امتحان", "💯", 1, perfectQuizzes));
        a.put(achievement("streak_7", "أسبوع ورا بعض", "ذاكر 7 أيام متواصلة", "🔥", 7, streak()));
        a.put(achievement("focus_10h", "10 ساعات تركيز", "ركّز 600 دقيقة في الرومز", "⏱️", 600, (int) (focusSeconds / 60)));
        return a;
    }

    private static JSONObject achievement(String id, String title, String desc, String icon, int target, int progress) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("description", desc).put("icon", icon)
            .put("target", target).put("progress", Math.min(progress, target)).put("unlocked", progress >= target);
    }

    // ─── the "me" answer ──────────────────────────────────────────────

    JSONObject json(List<StubBackend.Book> myBooks) throws JSONException {
        int level = level();
        int base = levelBase(level), next = levelBase(level + 1);
        Day t = days.getOrDefault(LocalDate.now(), new Day());
        int minutesToday = (int) (t.focusSeconds / 60);
        int chaptersTotal = 0, chaptersCompleted = 0;
        for (StubBackend.Book b : myBooks) {
            chaptersTotal += b.chapters.size();
            chaptersCompleted += b.completed();
        }
        long weeklySeconds = 0;
        JSONArray week = new JSONArray();
        for (int i = 6; i >= 0; i--) {
            LocalDate d = LocalDate.now().minusDays(i);
            Day day = days.getOrDefault(d, new Day());
            weeklySeconds += day.focusSeconds;
            week.put(new JSONObject().put("date", d.toString())
                .put("label", d.getDayOfWeek().getDisplayName(TextStyle.SHORT, new Locale("ar")))
                .put("minutes", day.focusSeconds / 60).put("xp", day.xp).put("quizzes", day.quizzes));
        }
        JSONObject stats = new JSONObject().put("books", myBooks.size()).put("chapters_total", chaptersTotal)
            .put("chapters_completed", chaptersCompleted).put("quizzes", quizzes).put("perfect_quizzes", perfectQuizzes)
            .put("today_minutes", minutesToday).put("today_xp", t.xp)
            .put("focus_hours", Math.round(focusSeconds / 360.0) / 10.0)
            .put("weekly_minutes", weeklySeconds / 60).put("level", level);
        JSONArray due = new JSONArray();
        for (Review r : reviews.values()) {
            due.put(new JSONObject().put("id", r.id).put("concept", r.concept).put("mastery", r.chapter.mastery)
                .put("chapter_id", r.chapter.id).put("chapter_title", r.chapter.title)
                .put("book_id", r.chapter.book.id).put("book_title", r.chapter.book.title));
        }
        JSONObject o = new JSONObject().put("id", id).put("name", name).put("character", character)
            .put("character_meta", new JSONObject().put("id", character).put("stage", stage(level)).put("level", level))
            .put("university", university).put("daily_goal_minutes", dailyGoalMinutes)
            .put("xp_total", xp).put("weekly_xp", weeklyXp()).put("streak", streak())
            .put("focus_seconds_total", focusSeconds).put("level", level).put("level_title", levelTitle(level))
            .put("level_base_xp", base).put("next_level_xp", next).put("xp_into_level", xp - base)
            .put("xp_for_next", next - base).put("progress", (double) (xp - base) / (next - base))
            .put("stats", stats)
            .put("daily_goal", new JSONObject().put("minutes_today", minutesToday)
                .put("percent", Math.min(100, minutesToday * 100 / Math.max(1, dailyGoalMinutes))))
            .put("missions", missions()).put("achievements", achievements(myBooks.size(), chaptersCompleted))
            .put("due_reviews", due).put("weekly_activity", week)
            .put("sound_on", soundOn).put("reduce_motion", reduceMotion);
        StubBackend.Chapter c = continueChapter;
        if (c != null) {
            o.put("continue_chapter", new JSONObject().put("book_id", c.book.id).put("book_title", c.book.title)
                .put("chapter_id", c.id).put("chapter_title", c.title).put("mastery", c.mastery).put("status", c.status));
        }
        return o;
    }

    /** A leaderboard row. */
    JSONObject entry(int rank, Learner viewer) throws JSONException {
        return new JSONObject().put("rank", rank).put("user_id", id).put("name", name).put("character", character)
            .put("university", university).put("level", level()).put("xp", xp).put("weekly_xp", weeklyXp())
            .put("streak", streak()).put("is_me", this == viewer).put("following", viewer.following.contains(id));
    }
}
