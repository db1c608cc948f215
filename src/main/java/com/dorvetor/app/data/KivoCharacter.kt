package com.dorvetor.app.data

/**
 * A Kivo character with its display texts, colours and the lines it uses to
 * celebrate and encourage.
 */
data class KivoCharacter(
    val id: String,
    val name: String,
    val kind: String,
    val tagline: String,
    val personality: String,
    val quote: String,
    val lineHome: String,
    val color: String,
    val accent: String,
    val intro: String,
    val celebrate: List<String>,
    val encourage: List<String>,
)
