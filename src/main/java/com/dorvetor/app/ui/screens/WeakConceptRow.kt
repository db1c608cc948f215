/*
 * Shows one weak concept as a row: an emoji marker, then the concept name above an optional
 * explanation clipped to two lines, built as a ColumnScope extension so it is called inside a
 * Column.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvetor.app.data.WeakResult
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft

@Composable
internal fun ColumnScope.WeakConceptRow(result: WeakResult) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("🎯", fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives this column all width left after the emoji and spacer, so long text
        // wraps or ellipsizes instead of widening the row.
        Column(Modifier.weight(1f)) {
            Text(
                result.concept,
                color = KivoInk,
                style = MaterialTheme.typography.titleSmall,
            )
            // A blank or whitespace-only explanation skips the second Text entirely, leaving no
            // empty line under the concept.
            if (result.explanation.isNotBlank()) {
                Text(
                    result.explanation,
                    color = KivoInkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
