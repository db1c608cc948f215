/*
 * highlighterColor and highlighterName have to be inverses for the five pen names, and anything
 * they do not recognise falls back to yellow in either direction.
 */
package com.dorvetor.app

import androidx.compose.ui.graphics.Color
import com.dorvetor.app.ui.theme.HighlighterMint
import com.dorvetor.app.ui.theme.highlighterColor
import com.dorvetor.app.ui.theme.highlighterName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The reader stores a pen's name and draws its colour: the five names must survive the round trip. */
class HighlighterTest {
    private val pens = listOf("yellow", "mint", "coral", "purple", "blue")

    @Test fun eachPenNameRoundTripsThroughItsOwnColour() {
        assertEquals(pens, pens.map { highlighterName(highlighterColor(it)) })
        // Distinct colours are required; otherwise two names would share a colour and one of them
        // could not be read back.
        assertEquals(pens.size, pens.map(::highlighterColor).toSet().size)
    }

    @Test fun unknownNamesAndColoursFallBackToYellow() {
        assertEquals(highlighterColor("yellow"), highlighterColor(""))
        // Name lookup is case-sensitive, so "Mint" falls back to yellow.
        assertEquals(highlighterColor("yellow"), highlighterColor("Mint"))
        assertEquals("yellow", highlighterName(Color.Red))
        // A colour is matched exactly, so mint at half alpha is unknown while full mint is not.
        assertEquals("yellow", highlighterName(HighlighterMint.copy(alpha = 0.5f)))
        assertNotEquals("yellow", highlighterName(HighlighterMint))
    }
}
