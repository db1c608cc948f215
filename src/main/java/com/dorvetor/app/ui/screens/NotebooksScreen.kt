/*
 * Shows the user's notebooks as a two-column grid of cards and lets the user create a new one. All
 * notebook data comes from `KivoUiState`. The screen only asks `KivoViewModel` to refresh on entry
 * and to create a notebook, and it reports the chosen notebook id through `onOpenNotebook`. A
 * local `showNew` flag is shared by the top-bar add button, the empty-state button and the
 * creation dialog. The dialog hands back a trimmed title and a hex colour string, and the screen
 * forwards both to the view model. Each card turns that colour string and the notebook's ISO
 * timestamp into its accent colour and its last-edited label.
 */
package com.dorvetor.app.ui.screens

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.data.Notebook
import com.dorvetor.app.ui.components.KivoCard
import com.dorvetor.app.ui.components.KivoPrimaryButton
import com.dorvetor.app.ui.components.KivoTextField
import com.dorvetor.app.ui.components.KivoTopBar
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * Renders entirely from `state`, so the spinner, empty card and grid all change whenever the view
 * model publishes a new notebook list or loading flag.
 */
@Composable
fun NotebooksScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    onBack: () -> Unit,
    onOpenNotebook: (String) -> Unit
) {
    // The list is refreshed each time the screen opens
    LaunchedEffect(Unit) { vm.refreshNotebooks() }

    // Uses `remember` rather than `rememberSaveable`, so an open dialog closes when the activity
    // is recreated.
    var showNew by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(KivoWarm)) {
        KivoTopBar(
            title = "كشاكيلي",
            onBack = onBack,
            subtitle = "اكتب بلغتك، وخلي الـAI يساعدك.",
            trailing = {
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(KivoPurple)
                        .clickable { showNew = true },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Rounded.Add, "كشكول جديد", tint = KivoWhite) }
            }
        )

        // The zero top padding keeps the intro text directly under the top bar, and the 30dp
        // bottom padding leaves room after the last row.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 20.dp, top = 0.dp, end = 20.dp, bottom = 30.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(
                    "اعمل كشكول لكل مادة أو مشروع، وخليها مرتبة من أول يوم.",
                    color = KivoInkSoft,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The spinner appears only while nothing is cached yet, so a refresh over an existing
            // list keeps showing the grid.
            if (state.notebooksLoading && state.notebooks.isEmpty()) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(40.dp),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = KivoPurple) }
                }
            }

            // This condition and the spinner's condition exclude each other, so at most one of the
            // two shows. When the list is empty, loading decides which one it is.
            if (state.notebooks.isEmpty() && !state.notebooksLoading) {
                item {
                    KivoCard {
                        Text(
                            "ما فيه كشاكيل بعد",
                            fontWeight = FontWeight.Bold,
                            color = KivoInk
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "ابدأ بإنشاء أول كشكول وابدأ ترتّب أفكارك.",
                            color = KivoInkSoft,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(14.dp))
                        KivoPrimaryButton("+ كشكول جديد", { showNew = true })
                    }
                }
            }

            // Grid of 2 columns (two items a row)
            val rows = state.notebooks.chunked(2)
            // Each lazy item is one row of up to two notebooks. For example, 5 notebooks chunk
            // into rows of sizes 2, 2 and 1, and the last row gets the trailing spacer.
            items(rows) { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each card takes an equal `weight(1f)` share of the row width after the 12dp
                    // gap.
                    row.forEach { notebook ->
                        NotebookGridCard(
                            notebook,
                            Modifier.weight(1f),
                            onClick = { onOpenNotebook(notebook.id) }
                        )
                    }
                    // A row with one item: the card keeps its width
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    // The dialog sits outside the column, and `showNew` is cleared before `createNotebook` runs so
    // the dialog closes at once. The new notebook opens only when the view model calls back with
    // its id.
    if (showNew) {
        NewNotebookSmallDialog(
            onDismiss = { showNew = false },
            onCreate = { title, color ->
                showNew = false
                vm.createNotebook(title, color, { id -> onOpenNotebook(id) })
            }
        )
    }
}

/**
 * The card has a fixed height so cards in a row line up. `notebook.color` must be a string that
 * `parseColor` accepts, such as the `#RRGGBB` values the creation dialog offers.
 */
@Composable
private fun NotebookGridCard(
    notebook: Notebook,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A real card: a colour strip on top + a tidy vertical layout
    val accent = Color(AndroidColor.parseColor(notebook.color))
    Column(
        modifier = modifier
            .height(180.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(KivoWhite)
            .border(1.dp, KivoLine, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
    ) {
        // Colour strip on top (the notebook's identity)
        Box(Modifier.fillMaxWidth().height(20.dp).background(accent))
        // `weight(1f)` makes this column fill the height left under the 20dp strip. Without it,
        // the spacer further down would have no room to push the date label to the bottom.
        Column(
            modifier = Modifier.padding(13.dp).weight(1f),
        ) {
            // The icon tile reuses the accent at 30% alpha, so its tint follows the notebook's
            // colour.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(accent.copy(alpha = 0.30f)),
                contentAlignment = Alignment.Center
            ) { Text("📝", fontSize = 16.sp) }
            Spacer(Modifier.height(8.dp))
            // Long titles are cut to two lines with an ellipsis so the fixed-height card doesn't
            // overflow.
            Text(
                notebook.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = KivoInk,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(4.dp))
            // `ifBlank` swaps in the placeholder for an empty or whitespace-only preview.
            Text(
                text = notebook.preview.ifBlank { "ابدأ الكتابة…" },
                color = KivoInkSoft,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Takes all remaining height, so the edit label sits at the card's bottom edge however
            // short the title and preview are.
            Spacer(Modifier.weight(1f))
            Text(
                updatedLabel(notebook.updatedAt),
                color = KivoInkSoft,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/** A smart label for the last edit: today / yesterday / the date, or "كشكول" when the date can't be read. */
private fun updatedLabel(iso: String): String {
    // Any parse failure, such as a timestamp without an offset or an empty string, falls through
    // to the catch and yields the fallback label.
    return try {
        // `toLocalDate` keeps the date as written in the timestamp's own offset. It doesn't
        // convert to the device zone, while `LocalDate.now()` uses the system default zone, so
        // near midnight the two can differ by a day.
        val date = OffsetDateTime.parse(iso).toLocalDate()
        val today = LocalDate.now()
        // Dates are compared by equality. Anything older than yesterday, and any future date, goes
        // to the `else` branch and prints in ISO `yyyy-MM-dd` form.
        when (date) {
            today -> "اتعدل النهارده"
            today.minusDays(1) -> "اتعدل امبارح"
            else -> "آخر تعديل $date"
        }
    } catch (e: Throwable) { "كشكول" }
}

@Composable
private fun NewNotebookSmallDialog(
    onDismiss: () -> Unit,
    onCreate: (title: String, color: String) -> Unit
) {
    // Starts empty each time the dialog enters composition, because the dialog leaves composition
    // when `showNew` turns false.
    var title by remember { mutableStateOf("") }
    // These five hex strings are the only colours a new notebook can get from this dialog. The
    // first one is preselected.
    val colors = listOf("#FFCB69", "#7566E8", "#71C9A5", "#FF8B83", "#6FA8FF")
    var selected by remember { mutableStateOf(colors.first()) }
    // Confirm stays disabled until the title has a non-space character, and `onCreate` receives
    // the title with surrounding whitespace trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(title.trim(), selected) },
                enabled = title.isNotBlank()) { Text("إنشاء") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("فكرتك فيها إيه؟") },
        text = {
            Column {
                // Each keystroke replaces `title`, which recomposes the dialog and updates the
                // confirm button's enabled state.
                KivoTextField(value = title, onValueChange = { title = it },
                    placeholder = "مثلاً: ملخص الفصل الأول")
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The selected swatch is marked only by its 3dp ink border, and tapping any
                    // swatch makes it the selected one.
                    colors.forEach { c ->
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color(AndroidColor.parseColor(c)))
                                .border(
                                    if (selected == c) 3.dp else 0.dp, KivoInk, CircleShape
                                )
                                .clickable { selected = c }
                        )
                    }
                }
            }
        },
        containerColor = KivoWhite
    )
}
