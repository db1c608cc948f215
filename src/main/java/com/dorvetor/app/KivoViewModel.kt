/*
 * Holds the whole app's screen state in one StateFlow. Each user action becomes a coroutine that
 * calls the HTTP API, parses the JSON reply and copies the result into that state. Every write
 * goes through update, which swaps in a new immutable snapshot, so concurrent coroutines can each
 * change their own fields. Loading flags are set before a request and cleared on both success and
 * failure. Errors pass through fail, which sends a 401 back to onboarding and turns anything else
 * into a readable message. At creation it shows onboarding when no token is saved, or else starts
 * loadEverything; loginAsGuest saves a token and then runs the same load.
 */
package com.dorvetor.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvetor.app.data.Annotation
import com.dorvetor.app.data.ApiClient
import com.dorvetor.app.data.ApiException
import com.dorvetor.app.data.Book
import com.dorvetor.app.data.ChapterDetail
import com.dorvetor.app.data.Explanation
import com.dorvetor.app.data.Leaderboard
import com.dorvetor.app.data.Me
import com.dorvetor.app.data.Notebook
import com.dorvetor.app.data.QuizData
import com.dorvetor.app.data.QuizResult
import com.dorvetor.app.data.RoomPreview
import com.dorvetor.app.data.RoomState
import com.dorvetor.app.data.Session
import com.dorvetor.app.data.TutorAnswer
import com.dorvetor.app.data.str
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Single ViewModel for the whole app. All feature areas keep their
 * sub-state in the same [KivoUiState] data class.
 */
class KivoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * api is built from this same Session object, and the methods below save the token, identity
     * or a cleared session into it.
     */
    private val session = Session(application)
    private val api = ApiClient(session)

    /**
     * Only this class writes the mutable flow. Screens collect the read-only state below, and each
     * emission is a complete KivoUiState copy.
     */
    private val _state = MutableStateFlow(KivoUiState())
    val state: StateFlow<KivoUiState> = _state.asStateFlow()

    init {
        // With no saved token, no network call is made at startup. Booting is switched off and the
        // onboarding screen is requested directly.
        if (session.token == null) {
            update { it.copy(booting = false, needsOnboarding = true) }
        } else {
            loadEverything()
        }
    }

    // ─── helpers ──────────────────────────────────────────────────────

    private fun update(block: (KivoUiState) -> KivoUiState) {
        // Each call atomically replaces the whole state with the block's result, so a write from
        // another thread in between is not lost: the block runs again on the newer snapshot.
        _state.update(block)
    }

    /**
     * The error and the toast stay in state until these are called, and a newer toast simply
     * overwrites an older one that was not cleared.
     */
    fun clearError() = update { it.copy(error = null) }
    fun clearToast() = update { it.copy(toast = null) }

    /**
     * An ApiException's own message is shown as it is. An IOException gets a fixed connection
     * message. Any other throwable uses its message unless that is null or blank, so
     * IllegalStateException("") falls back to the fixed generic text.
     */
    private fun friendly(t: Throwable): String = when (t) {
        is ApiException -> t.message
        is IOException -> "مش قادر أوصل بالسيرفر. اتأكد من النت وجرّب تاني."
        else -> t.message?.takeIf { it.isNotBlank() } ?: "حصلت مشكلة غير متوقعة."
    }

    /**
     * A 401 status clears the saved session and resets the state to onboarding. It drops me and
     * both error fields, so no message appears, and it returns before the onboarding flag is
     * checked.
     */
    private fun fail(t: Throwable, onboarding: Boolean = false) {
        if (t is ApiException && t.statusCode == 401) {
            session.clear()
            update {
                it.copy(
                    booting = false, needsOnboarding = true, me = null,
                    onboardingError = null, error = null,
                )
            }
            return
        }
        if (onboarding) {
            // onboardingLoading is reset here because the catch in loginAsGuest does not reset it
            // itself; without this the onboarding button would stay busy after a failure.
            update { it.copy(onboardingLoading = false, onboardingError = friendly(t)) }
        } else {
            update { it.copy(error = friendly(t)) }
        }
    }

    // ─── persona / onboarding / boot ──────────────────────────────────

    fun loginAsGuest(name: String, character: String, dailyGoalMinutes: Int, university: String) {
        // A second call while a guest request is still pending returns at once, so repeated taps
        // do not create several guests.
        if (_state.value.onboardingLoading) return
        update { it.copy(onboardingLoading = true, onboardingError = null) }
        viewModelScope.launch {
            try {
                // The reply must hold a token and a user object. getJSONObject throws when "user"
                // is missing, and that lands in fail with onboarding = true.
                val d = api.createGuest(name, character, dailyGoalMinutes, university)
                val token = d.str("token")
                val me = Me.from(d.getJSONObject("user"))
                // The token is stored in the session that api was built with before loadEverything
                // sends its requests below.
                session.saveAuth(token, me.name, me.character)
                update {
                    it.copy(
                        booting = false, needsOnboarding = false, me = me,
                        onboardingLoading = false, onboardingError = null,
                    )
                }
                // silent = true keeps booting from being set to true again after onboarding has
                // just been dismissed.
                loadEverything(silent = true)
            } catch (t: Throwable) {
                fail(t, onboarding = true)
            }
        }
    }

    /**
     * First fetches /api/me, and only if that succeeds loads the four lists. Any failure of the me
     * call ends the coroutine, so no list requests are made.
     */
    fun loadEverything(silent: Boolean = false) {
        if (!silent) update { it.copy(booting = true) }
        viewModelScope.launch {
            try {
                val me = Me.from(api.get("/api/me"))
                // Keeps the name and character stored in the session in step with what the server
                // returns.
                session.updateIdentity(me.name, me.character)
                update {
                    it.copy(booting = false, needsOnboarding = false, me = me, onboardingLoading = false)
                }
            } catch (t: Throwable) {
                fail(t)
                // fail resets booting only for a 401. For any other error this line is what stops
                // the boot screen from staying up forever.
                update { it.copy(booting = false) }
                return@launch
            }
            // Loads books, rooms, leaderboard and notebooks together; this launch finishes only
            // after all four have been fetched.
            coroutineScope {
                launch { loadBooksInternal(showLoading = false) }
                launch { loadRoomsInternal() }
                // The scope is read from state when this child starts, so it uses whatever scope
                // the leaderboard screen last chose.
                launch { loadLeaderboardInternal(_state.value.leaderboardScope) }
                launch { loadNotebooksInternal() }
            }
        }
    }

    // ─── me ───────────────────────────────────────────────────────────

    fun refreshMe() {
        // Replaces only me. Unlike loadEverything, it leaves the session identity and the boot and
        // onboarding flags untouched.
        viewModelScope.launch {
            try {
                val me = Me.from(api.get("/api/me"))
                update { it.copy(me = me) }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    // ─── subjects & books ─────────────────────────────────────────────

    fun refreshBooks(showLoading: Boolean = true) {
        viewModelScope.launch { loadBooksInternal(showLoading) }
    }

    /**
     * showLoading = false is used by background refreshes so the list spinner does not flash. A
     * missing "books" array gives an empty list, and entries that are not objects are skipped.
     */
    private suspend fun loadBooksInternal(showLoading: Boolean) {
        if (showLoading) update { it.copy(booksLoading = true) }
        try {
            val d = api.get("/api/books")
            val arr = d.optJSONArray("books")
            val books = if (arr != null) (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Book.from(it) }
            } else emptyList()
            val subArr = d.optJSONArray("subjects")
            // JSON null entries are dropped. Other values go through optString, so a number 3 in
            // the array becomes the string "3".
            val subjects = if (subArr != null) (0 until subArr.length()).mapNotNull { i ->
                if (subArr.isNull(i)) null else subArr.optString(i)
            } else emptyList()
            // The data and the cleared loading flag are written in one update, so the screen never
            // shows new books with the spinner still on.
            update { it.copy(books = books, subjects = subjects, booksLoading = false) }
        } catch (t: Throwable) {
            update { it.copy(booksLoading = false) }
            fail(t)
        }
    }

    fun loadBook(bookId: String) {
        // The previous book is cleared first, so the detail screen cannot show the old book while
        // the new id loads.
        update { it.copy(book = null, bookLoading = true) }
        viewModelScope.launch {
            try {
                val book = Book.from(api.get("/api/books/$bookId"), true)
                update { it.copy(book = book, bookLoading = false) }
            } catch (t: Throwable) {
                update { it.copy(bookLoading = false) }
                fail(t)
            }
        }
    }

    /**
     * On success the returned book is put first in the list at once. The list is then reloaded
     * from the server, which replaces that local copy, and polling is started for the new id.
     */
    fun uploadBook(filename: String, subject: String, title: String, bytes: ByteArray, mime: String) {
        update { it.copy(uploading = true) }
        viewModelScope.launch {
            try {
                val d = api.uploadBook(filename, subject, title, bytes, mime)
                val book = Book.from(d)
                update {
                    it.copy(
                        uploading = false,
                        books = listOf(book) + it.books,
                        toast = "الكتاب اترفع! بنجهّز الشباتر والملخصات…",
                    )
                }
                loadBooksInternal(showLoading = false)
                // pollBook starts its own coroutine, so this upload coroutine ends here while
                // polling goes on.
                pollBook(book.id)
            } catch (t: Throwable) {
                update { it.copy(uploading = false) }
                fail(t)
            }
        }
    }

    /** Polls the book list until the uploaded book is ready or failed. */
    private fun pollBook(bookId: String) {
        viewModelScope.launch {
            // Runs at most 20 rounds, 3.5 s apart, which is about 70 s in total. The status
            // checked in each round comes from the previous reload. If neither ready nor failed is
            // seen by then, polling stops without a message.
            repeat(20) {
                delay(3500)
                // If the book is not in the list, for example after it was deleted, current is
                // null and neither status matches, so all 20 rounds still run.
                val current = _state.value.books.firstOrNull { b -> b.id == bookId }
                if (current?.status == "ready" || current?.status == "failed") {
                    loadBooksInternal(showLoading = false)
                    if (current?.status == "ready") {
                        update { it.copy(toast = "الشباتر جاهزة! ابدأ المذاكرة 📚") }
                    }
                    return@launch
                }
                loadBooksInternal(showLoading = false)
            }
        }
    }

    /**
     * The local list changes only after the server delete succeeds. The open book is cleared only
     * when it is the one that was deleted.
     */
    fun deleteBook(bookId: String) {
        viewModelScope.launch {
            try {
                api.delete("/api/books/$bookId")
                update {
                    it.copy(
                        books = it.books.filterNot { b -> b.id == bookId },
                        book = if (it.book?.id == bookId) null else it.book,
                        toast = "الكتاب اتحذف.",
                    )
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    // ─── chapters ─────────────────────────────────────────────────────

    fun loadChapter(chapterId: String) {
        // The old chapter is cleared first so the reader never shows the previous chapter under a
        // new id.
        update { it.copy(chapter = null, chapterLoading = true) }
        viewModelScope.launch {
            try {
                val detail = ChapterDetail.from(api.get("/api/chapters/$chapterId"))
                update { it.copy(chapter = detail, chapterLoading = false) }
            } catch (t: Throwable) {
                update { it.copy(chapterLoading = false) }
                fail(t)
                // Returning here skips mark-read when the chapter itself could not be loaded.
                return@launch
            }
            // mark-read is sent only after the chapter is shown. Its failure is swallowed, so the
            // user sees no error for it.
            try { api.post("/api/chapters/$chapterId/mark-read") } catch (_: Throwable) {}
        }
    }

    fun saveAnnotation(
        bookId: String, chapterId: String, page: Int, paragraphIndex: Int,
        color: String, quote: String, note: String,
    ) {
        viewModelScope.launch {
            try {
                val body = JSONObject().apply {
                    put("book_id", bookId); put("chapter_id", chapterId)
                    put("page", page); put("para_index", paragraphIndex)
                    put("color", color); put("quote", quote); put("note", note)
                }
                // The server's reply is parsed rather than the local input, so the stored
                // annotation carries the id that deleteAnnotation later needs.
                val ann = Annotation.from(api.post("/api/annotations", body))
                // Reads the chapter after the post returns, and updates it only if it is still the
                // annotated chapter, so a chapter opened in the meantime is left as it is.
                val ch = _state.value.chapter
                if (ch != null && ch.chapter.id == chapterId) {
                    // Keeps at most one annotation per paragraph. The saved one replaces any with
                    // the same paragraph index, and the list stays sorted by that index. If another
                    // chapter or none is open, nothing changes and no toast appears.
                    val updated = (ch.annotations.filterNot { it.paragraphIndex == ann.paragraphIndex } + ann)
                        .sortedBy { it.paragraphIndex }
                    update { it.copy(chapter = ch.copy(annotations = updated), toast = "اتحفظت ✨") }
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    /**
     * After the delete succeeds, the id is removed from whatever chapter is open when the reply
     * arrives. With no chapter open, nothing changes and no toast is shown.
     */
    fun deleteAnnotation(annotationId: String) {
        viewModelScope.launch {
            try {
                api.delete("/api/annotations/$annotationId")
                val ch = _state.value.chapter
                if (ch != null) {
                    update {
                        it.copy(
                            chapter = ch.copy(annotations = ch.annotations.filterNot { a -> a.id == annotationId }),
                            toast = "النوت اتمسحت.",
                        )
                    }
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    // ─── quiz ─────────────────────────────────────────────────────────

    /** Open the quiz screen for a chapter (loads its metadata). */
    fun prepareQuiz(chapterId: String) {
        // Resets any earlier quiz, result and intro chapter, and records the chapter id before
        // fetching, so leftovers from another chapter are not shown. Only the chapter part of the
        // reply is kept.
        update {
            it.copy(
                quizIntroChapter = null, quizIntroLoading = true, quiz = null,
                quizChapterId = chapterId, quizResult = null,
            )
        }
        viewModelScope.launch {
            try {
                val detail = ChapterDetail.from(api.get("/api/chapters/$chapterId"))
                update { it.copy(quizIntroChapter = detail.chapter, quizIntroLoading = false) }
            } catch (t: Throwable) {
                update { it.copy(quizIntroLoading = false) }
                fail(t)
            }
        }
    }

    fun generateQuiz(chapterId: String, difficulty: String) {
        // A second call while generation is pending is ignored. The request always asks for 5
        // questions at the given difficulty.
        if (_state.value.quizLoading) return
        update { it.copy(quiz = null, quizChapterId = chapterId, quizLoading = true, quizResult = null) }
        viewModelScope.launch {
            try {
                val body = JSONObject().apply {
                    put("difficulty", difficulty)
                    put("count", 5)
                }
                val d = api.post("/api/chapters/$chapterId/quiz", body)
                val quiz = QuizData.from(d)
                // The intro chapter is replaced by the chapter sent with the quiz, so the quiz
                // screen shows the server's copy.
                update { it.copy(quiz = quiz, quizLoading = false, quizIntroChapter = quiz.chapter) }
            } catch (t: Throwable) {
                update { it.copy(quizLoading = false) }
                fail(t)
            }
        }
    }

    /**
     * Does nothing when no quiz is loaded or a submit is already running. The quiz id is taken
     * from state at call time.
     */
    fun submitQuiz(answers: Map<Int, Int>) {
        val quiz = _state.value.quiz ?: return
        if (_state.value.quizSubmitting) return
        update { it.copy(quizSubmitting = true) }
        viewModelScope.launch {
            try {
                val result = QuizResult.from(api.submitQuiz(quiz.id, answers))
                update {
                    it.copy(
                        quizSubmitting = false,
                        quizResult = result,
                        me = result.me,
                        books = it.books.map { b -> if (b.id == result.book.id) result.book else b },
                    )
                }
                // refresh books and leaderboard with the new score
                loadBooksInternal(showLoading = false)
                // Runs after the book reload has finished, and the scope is read at that moment.
                loadLeaderboardInternal(_state.value.leaderboardScope)
            } catch (t: Throwable) {
                update { it.copy(quizSubmitting = false) }
                fail(t)
            }
        }
    }

    /**
     * quizChapterId and quizIntroChapter are kept, so the intro screen can still show which
     * chapter was quizzed.
     */
    fun clearQuiz() = update {
        it.copy(quiz = null, quizLoading = false, quizSubmitting = false, quizResult = null)
    }

    // ─── rooms / focus ────────────────────────────────────────────────

    fun refreshRooms() {
        viewModelScope.launch { loadRoomsInternal() }
    }

    /**
     * Unlike the book loader, this always sets roomsLoading. live_students falls back to 0 when
     * the reply has no such field.
     */
    private suspend fun loadRoomsInternal() {
        update { it.copy(roomsLoading = true) }
        try {
            val d = api.get("/api/rooms")
            val arr = d.optJSONArray("rooms")
            val rooms = if (arr != null) (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { RoomPreview.from(it) }
            } else emptyList()
            update {
                it.copy(roomsLoading = false, rooms = rooms, liveStudents = d.optInt("live_students", 0))
            }
        } catch (t: Throwable) {
            update { it.copy(roomsLoading = false) }
            fail(t)
        }
    }

    /**
     * onCreated runs only after the room is stored and the room list reload has finished. It is
     * not called when the create request fails.
     */
    fun createRoom(name: String, emoji: String, subject: String, goalMinutes: Int, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val body = JSONObject().apply {
                    put("name", name); put("emoji", emoji)
                    put("subject", subject); put("goal_minutes", goalMinutes)
                }
                val state = RoomState.from(api.post("/api/rooms", body))
                update { it.copy(room = state, toast = "الروم جاهزة! يلا نذاكر 🎉") }
                loadRoomsInternal()
                // loadRoomsInternal catches its own errors, so a failed list reload still reaches
                // this callback with the new room id.
                onCreated(state.id)
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    /**
     * The previous room is cleared first, so the room screen cannot show another room's members
     * while joining.
     */
    fun joinRoom(roomId: String) {
        update { it.copy(room = null, roomLoading = true) }
        viewModelScope.launch {
            try {
                val state = RoomState.from(api.post("/api/rooms/$roomId/join"))
                update { it.copy(roomLoading = false, room = state) }
                loadRoomsInternal()
            } catch (t: Throwable) {
                update { it.copy(roomLoading = false) }
                fail(t)
            }
        }
    }

    /**
     * Made for background polling: a failure keeps the cached room and shows no error, and the
     * loading flag is reset only if this call set it.
     */
    fun refreshRoom(roomId: String, showLoading: Boolean = false) {
        if (showLoading) update { it.copy(roomLoading = true) }
        viewModelScope.launch {
            try {
                val state = RoomState.from(api.get("/api/rooms/$roomId/state"))
                update { it.copy(roomLoading = false, room = state) }
            } catch (t: Throwable) {
                if (showLoading) update { it.copy(roomLoading = false) }
                // silent on background polls — the room keeps its cached state
            }
        }
    }

    /**
     * "room" and "me" are optional in the reply, and an absent one keeps the current value. For
     * example, {"level_up":true,"level":4} shows the level-up toast with 4, while without level_up
     * the existing toast is kept.
     */
    fun focus(roomId: String, seconds: Int, focusState: String, subject: String) {
        viewModelScope.launch {
            try {
                val d = api.focus(roomId, seconds, focusState, subject)
                val room = d.optJSONObject("room")?.let { RoomState.from(it) }
                val me = d.optJSONObject("me")?.let { Me.from(it) }
                update {
                    it.copy(
                        room = room ?: it.room,
                        me = me ?: it.me,
                        toast = if (d.optBoolean("level_up")) "LEVEL UP! وصلت لمستوى ${d.optInt("level")} 🎉" else it.toast,
                    )
                }
            } catch (_: Throwable) {
                // sync errors are ignored
            }
        }
    }

    fun leaveRoom(roomId: String, finalSeconds: Int = 0, subject: String = "") {
        // Each step has its own try so a failed step does not skip the rest. The final focus sync
        // marks the user idle before the leave call. All failures are ignored, and the room is
        // cleared either way.
        viewModelScope.launch(Dispatchers.IO) {
            try { api.focus(roomId, finalSeconds, "idle", subject) } catch (_: Throwable) {}
            try { api.post("/api/rooms/$roomId/leave") } catch (_: Throwable) {}
            update { it.copy(room = null) }
            // refreshMe only launches its own coroutine and returns, so its errors go to fail and
            // not to this catch.
            try { refreshMe() } catch (_: Throwable) {}
            // loadRoomsInternal already catches its own errors, so this outer catch is not reached
            // through it.
            try { loadRoomsInternal() } catch (_: Throwable) {}
        }
    }

    // ─── leaderboard ──────────────────────────────────────────────────

    fun loadLeaderboard(scope: String) {
        // The scope is stored before fetching, so later reloads started elsewhere use it even if
        // this request fails.
        update { it.copy(leaderboardScope = scope) }
        viewModelScope.launch { loadLeaderboardInternal(scope) }
    }

    private suspend fun loadLeaderboardInternal(scope: String) {
        update { it.copy(leaderboardLoading = true) }
        try {
            // scope is put into the query string as it is given.
            val lb = Leaderboard.from(api.get("/api/leaderboard?scope=$scope"))
            update { it.copy(leaderboard = lb, leaderboardLoading = false, leaderboardScope = scope) }
        } catch (t: Throwable) {
            update { it.copy(leaderboardLoading = false) }
            fail(t)
        }
    }

    /**
     * The caller's currentlyFollowing picks DELETE or POST and also picks the toast. The
     * leaderboard is then reloaded so the follow state comes from the server.
     */
    fun toggleFollow(entryId: String, currentlyFollowing: Boolean) {
        viewModelScope.launch {
            try {
                if (currentlyFollowing) api.delete("/api/follow/$entryId")
                else api.post("/api/follow/$entryId")
                update { it.copy(toast = if (currentlyFollowing) "شلت المتابعة." else "بقيتوا أصحاب! 💜") }
                loadLeaderboardInternal(_state.value.leaderboardScope)
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    // ─── notebooks ────────────────────────────────────────────────────

    fun refreshNotebooks() {
        viewModelScope.launch { loadNotebooksInternal() }
    }

    /**
     * A missing "notebooks" array gives an empty list, and entries that are not objects are
     * skipped.
     */
    private suspend fun loadNotebooksInternal() {
        update { it.copy(notebooksLoading = true) }
        try {
            val arr = api.get("/api/notebooks").optJSONArray("notebooks")
            val notebooks = if (arr != null) (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Notebook.from(it) }
            } else emptyList()
            update { it.copy(notebooksLoading = false, notebooks = notebooks) }
        } catch (t: Throwable) {
            update { it.copy(notebooksLoading = false) }
            fail(t)
        }
    }

    fun loadNotebook(notebookId: String) {
        // The previous notebook is cleared first so the editor does not show it under the new id.
        update { it.copy(notebook = null, notebookLoading = true) }
        viewModelScope.launch {
            try {
                val notebook = Notebook.from(api.get("/api/notebooks/$notebookId"))
                update { it.copy(notebookLoading = false, notebook = notebook) }
            } catch (t: Throwable) {
                update { it.copy(notebookLoading = false) }
                fail(t)
            }
        }
    }

    /**
     * The new notebook is put first in the list and made the open one. onCreated gets its server
     * id only on success.
     */
    fun createNotebook(title: String, color: String, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val body = JSONObject().apply { put("title", title); put("color", color) }
                val notebook = Notebook.from(api.post("/api/notebooks", body))
                update {
                    it.copy(
                        notebooks = listOf(notebook) + it.notebooks,
                        notebook = notebook,
                    )
                }
                onCreated(notebook.id)
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    /**
     * With notify = false the save is quiet: no toast, and errors are dropped without showing a
     * message. The reply replaces both the open notebook and its entry in the list.
     */
    fun saveNotebook(notebookId: String, title: String, content: String, notify: Boolean = true) {
        viewModelScope.launch {
            try {
                val body = JSONObject().apply { put("title", title); put("content", content) }
                val notebook = Notebook.from(api.patch("/api/notebooks/$notebookId", body))
                update {
                    it.copy(
                        notebook = notebook,
                        notebooks = it.notebooks.map { n -> if (n.id == notebookId) notebook else n },
                        toast = if (notify) "الكشكول اتحفظ." else it.toast,
                    )
                }
            } catch (t: Throwable) {
                if (notify) fail(t)
            }
        }
    }

    /**
     * The open notebook is cleared whichever one it is, not only when it is the deleted one.
     */
    fun deleteNotebook(notebookId: String) {
        viewModelScope.launch {
            try {
                api.delete("/api/notebooks/$notebookId")
                update {
                    it.copy(
                        notebooks = it.notebooks.filterNot { n -> n.id == notebookId },
                        notebook = null,
                        toast = "الكشكول اتمسح.",
                    )
                }
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    // ─── tutor ────────────────────────────────────────────────────────

    fun prepareTutor(bookId: String, chapterId: String?) {
        // The loaded book is reused only if it has the same id and already has chapters. Otherwise
        // it is fetched. A null or blank chapterId leaves tutorChapter null.
        update { it.copy(tutorContextLoading = true) }
        viewModelScope.launch {
            try {
                val book = _state.value.book?.let { if (it.id == bookId && it.chapters.isNotEmpty()) it else null }
                    ?: Book.from(api.get("/api/books/$bookId"), true)
                // resolve the requested chapter from the book (saves an extra call)
                var chapter = if (chapterId.isNullOrBlank()) null else book.chapters.firstOrNull { it.id == chapterId }
                // When the id is not among the book's chapters, the chapter is fetched on its own.
                // If that fetch fails, the whole context load fails.
                if (chapter == null && !chapterId.isNullOrBlank()) {
                    val detail = ChapterDetail.from(api.get("/api/chapters/$chapterId"))
                    chapter = detail.chapter
                }
                update { it.copy(tutorContextLoading = false, tutorBook = book, tutorChapter = chapter) }
            } catch (t: Throwable) {
                update { it.copy(tutorContextLoading = false) }
                fail(t)
            }
        }
    }

    /**
     * Runs in the caller's coroutine and never throws. Any error becomes a failure holding the
     * friendly message, and fail is not called, so a 401 here does not reset the session.
     */
    suspend fun askTutor(
        bookId: String, chapterId: String, message: String, history: List<Pair<String, String>>,
    ): Result<TutorAnswer> = try {
        Result.success(TutorAnswer.from(api.askTutor(bookId, chapterId, message, history)))
    } catch (t: Throwable) {
        Result.failure(Exception(friendly(t)))
    }

    /**
     * Uses the same error handling as askTutor. On success it returns the reply's "text" field.
     */
    suspend fun assistNotes(text: String, action: String): Result<String> = try {
        Result.success(api.assistNotes(text, action).str("text"))
    } catch (t: Throwable) {
        Result.failure(Exception(friendly(t)))
    }

    /**
     * Explains a paragraph through the notes assistant's "explain" action, with the book and
     * chapter titles sent ahead of it as context. Throws on failure.
     */
    suspend fun explain(text: String, bookTitle: String, chapterTitle: String): Explanation =
        Explanation(assistNotes("الكتاب: $bookTitle\nالفصل: $chapterTitle\n\n$text", "explain").getOrThrow())

    /**
     * A reply whose text is blank counts as a failure with a fixed message, so callers never get
     * an empty transcript as a success.
     */
    suspend fun transcribe(bytes: ByteArray): Result<String> = try {
        val d = api.uploadAudio(bytes)
        val text = d.str("text")
        if (text.isNotBlank()) Result.success(text) else Result.failure(Exception("مسمعتش كلام واضح. جرّب تاني."))
    } catch (t: Throwable) {
        Result.failure(Exception(friendly(t)))
    }

    // ─── profile ──────────────────────────────────────────────────────

    fun updateProfile(
        name: String? = null,
        character: String? = null,
        dailyGoalMinutes: Int? = null,
        soundOn: Boolean? = null,
        reduceMotion: Boolean? = null,
        onDone: (() -> Unit)? = null,
    ) {
        // Only non-null arguments go into the body. A call with just soundOn = true sends
        // {"sound_on":true}. onDone runs only after a successful save.
        viewModelScope.launch {
            try {
                val body = JSONObject().apply {
                    name?.let { put("name", it) }
                    character?.let { put("character", it) }
                    dailyGoalMinutes?.let { put("daily_goal_minutes", it) }
                    soundOn?.let { put("sound_on", it) }
                    reduceMotion?.let { put("reduce_motion", it) }
                }
                val me = Me.from(api.patch("/api/me", body))
                // Keeps the session's stored name and character the same as the profile the server
                // returned.
                session.updateIdentity(me.name, me.character)
                update { it.copy(me = me, toast = "البروفايل اتحدّث.") }
                onDone?.invoke()
            } catch (t: Throwable) {
                fail(t)
            }
        }
    }

    /**
     * No server call is made. The state is replaced directly instead of through update, which
     * drops every loaded list along with the current user.
     */
    fun logout() {
        // clear locally and return to onboarding
        session.clear()
        _state.value = KivoUiState(booting = false, needsOnboarding = true)
    }
}
