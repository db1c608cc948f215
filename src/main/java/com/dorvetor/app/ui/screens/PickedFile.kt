package com.dorvetor.app.ui.screens

/** A file the student picked. */
internal data class PickedFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
