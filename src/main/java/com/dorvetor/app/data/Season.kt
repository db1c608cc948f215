package com.dorvetor.app.data

import org.json.JSONObject

// A season (name and number).
data class Season(val name: String, val number: Int) {
    companion object {
        /**
         * A missing number gets the explicit default 1 instead of num's usual fallback.
         */
        fun from(o: JSONObject) = Season(o.str("name"), o.num("number", 1))
    }
}
