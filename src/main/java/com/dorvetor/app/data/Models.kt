package com.dorvetor.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON helpers with JSONObject.NULL protection.
 *
 * IMPORTANT: org.json JSONObject.optString does NOT guard against JSON null.
 * When the server sends "field": null, org.json returns the literal JSONObject.NULL,
 * and optString() calls .toString() on it → "null" as a String.
 * Every accessor here checks isNull() first.
 */
fun JSONObject.str(key: String, fallback: String = ""): String {
    if (isNull(key)) return fallback
    return optString(key, fallback)
}

/**
 * Fractional values truncate toward zero, so 3.7 becomes 3; unparsable values give the fallback.
 */
fun JSONObject.num(key: String, fallback: Int = 0): Int {
    if (isNull(key)) return fallback
    return optInt(key, fallback)
}

fun JSONObject.dbl(key: String, fallback: Double = 0.0): Double {
    if (isNull(key)) return fallback
    return optDouble(key, fallback)
}

fun JSONObject.bool(key: String, fallback: Boolean = false): Boolean {
    if (isNull(key)) return fallback
    return optBoolean(key, fallback)
}

fun JSONObject.obj(key: String): JSONObject? {
    if (isNull(key)) return null
    return optJSONObject(key)
}

/**
 * Missing, null or non-array values all give a new empty array, never null.
 */
fun JSONObject.arr(key: String): JSONArray =
    if (isNull(key)) JSONArray() else optJSONArray(key) ?: JSONArray()

/**
 * Null and non-object entries are dropped, so list positions can differ from array indexes.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> =
    (0 until length()).mapNotNull { if (isNull(it)) null else optString(it) }
