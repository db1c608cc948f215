/*
 * Draws the goal percentage followed by a percent sign, e.g. 75%, as a BoxScope extension meant to
 * sit inside a progress ring's content box.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvetor.app.data.Me
import com.dorvetor.app.ui.theme.KivoInk

internal class GoalPercentLabel(
    private val me: Me
) {
    @Composable
    fun BoxScope.Content() {
        Text("${me.goalPercent}%", color = KivoInk, style = MaterialTheme.typography.titleSmall)
    }
}
