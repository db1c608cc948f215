/*
 * Checks the JSON reading helpers from the data package against one shared object whose scalar and
 * object keys all hold JSON null and whose arrays mix values with null entries.
 */
package com.dorvetor.app

import com.dorvetor.app.data.arr
import com.dorvetor.app.data.bool
import com.dorvetor.app.data.num
import com.dorvetor.app.data.obj
import com.dorvetor.app.data.objects
import com.dorvetor.app.data.str
import com.dorvetor.app.data.strings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The JSON helpers: a JSON null gives the fallback (never the text "null"), as a missing key does. */
class ModelsTest {
    /**
     * Each scalar key is an explicit null, so every assertion below exercises the null path;
     * "notArray" holds a string so arr is tried on a value of the wrong type.
     */
    private val o = JSONObject("""{"s":null,"n":null,"b":null,"o":null,"a":null,"notArray":"x",
        "list":["a",null,"b"],"objs":[{"k":1},null,2]}""")

    @Test fun jsonNullGivesTheFallback() {
        assertEquals("", o.str("s"))
        assertEquals("مبتدئ", o.str("s", "مبتدئ"))
        assertEquals(60, o.num("n", 60))
        assertEquals(true, o.bool("b", true))
        assertNull(o.obj("o"))
        assertEquals(0, o.arr("a").length())
        // A value that is not an array also gives an empty array rather than throwing.
        assertEquals(0, o.arr("notArray").length())
    }

    @Test fun arraysDropNullEntries() {
        assertEquals(listOf("a", "b"), o.arr("list").strings())
        assertEquals(1, o.arr("objs").objects().single().getInt("k"))
        assertEquals(emptyList<String>(), JSONArray().strings())
    }
}
