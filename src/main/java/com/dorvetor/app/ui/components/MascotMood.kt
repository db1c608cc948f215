package com.dorvetor.app.ui.components

/** Mascot expressions. */
enum class MascotMood { Idle, Happy, Celebrate, Sleepy, Focused, Sad }
