package com.dorvetor.app.data

/** The notes assistant's explanation of a paragraph. */
data class Explanation(val explanation: String)
