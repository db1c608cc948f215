package com.dorvetor.app

import com.dorvetor.app.data.Book
import com.dorvetor.app.data.Chapter
import com.dorvetor.app.data.ChapterDetail
import com.dorvetor.app.data.Leaderboard
import com.dorvetor.app.data.Me
import com.dorvetor.app.data.Notebook
import com.dorvetor.app.data.QuizData
import com.dorvetor.app.data.QuizResult
import com.dorvetor.app.data.RoomPreview
import com.dorvetor.app.data.RoomState

/** The full UI state. */
data class KivoUiState(
    val booting: Boolean = true,
    val needsOnboarding: Boolean = false,
    val me: Me? = null,

    val books: List<Book> = emptyList(),
    val subjects: List<String> = emptyList(),
    val booksLoading: Boolean = false,

    val book: Book? = null,
    val bookLoading: Boolean = false,

    val chapter: ChapterDetail? = null,
    val chapterLoading: Boolean = false,

    val quizIntroChapter: Chapter? = null,
    val quizIntroLoading: Boolean = false,
    val quiz: QuizData? = null,
    val quizChapterId: String = "",
    val quizLoading: Boolean = false,
    val quizSubmitting: Boolean = false,
    val quizResult: QuizResult? = null,

    val rooms: List<RoomPreview> = emptyList(),
    val liveStudents: Int = 0,
    val roomsLoading: Boolean = false,

    val room: RoomState? = null,
    val roomLoading: Boolean = false,

    val leaderboard: Leaderboard? = null,
    val leaderboardScope: String = "weekly",
    val leaderboardLoading: Boolean = false,

    val notebooks: List<Notebook> = emptyList(),
    val notebooksLoading: Boolean = false,
    val notebook: Notebook? = null,
    val notebookLoading: Boolean = false,

    val onboardingLoading: Boolean = false,
    val onboardingError: String? = null,
    val uploading: Boolean = false,

    /** Book/chapter context handed to the tutor. */
    val tutorBook: Book? = null,
    val tutorChapter: Chapter? = null,
    val tutorContextLoading: Boolean = false,

    val error: String? = null,
    val toast: String? = null
)
