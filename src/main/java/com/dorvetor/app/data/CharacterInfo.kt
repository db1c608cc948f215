/*
 * Maps one JSON character record onto CharacterInfo, reading each field with str or num.
 */
package com.dorvetor.app.data

import org.json.JSONObject

data class CharacterInfo(
    val id: String,
    val name: String,
    val kind: String,
    val tagline: String,
    val quote: String,
    val color: String,
    val accent: String,
    val stage: String,
    val level: Int
) {
    companion object {
        /**
         * id, color, accent, stage and level take explicit defaults when str or num fall back,
         * such as "nova" for id and 1 for level. name, kind, tagline and quote use str's own
         * default.
         */
        fun from(o: JSONObject): CharacterInfo {
            return CharacterInfo(
                id = o.str("id", "nova"),
                name = o.str("name"),
                kind = o.str("kind"),
                tagline = o.str("tagline"),
                quote = o.str("quote"),
                color = o.str("color", "#7566E8"),
                accent = o.str("accent", "#FFCB69"),
                stage = o.str("stage", "starter"),
                level = o.num("level", 1)
            )
        }
    }
}
