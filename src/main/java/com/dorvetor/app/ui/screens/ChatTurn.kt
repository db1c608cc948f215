package com.dorvetor.app.ui.screens

import com.dorvetor.app.data.TutorSource

/** One turn of the chat transcript. */
internal data class ChatTurn(
    val role: String,
    val content: String,
    val sources: List<TutorSource> = emptyList(),
)
