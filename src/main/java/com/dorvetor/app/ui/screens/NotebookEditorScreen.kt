/*
 * Edits one notebook. It asks the view model to load the notebook, then copies its title and body
 * into local state once. Every edit restarts a 1.4 second wait, after which the changed text is
 * saved. Four assist buttons send the body to the view model and show the reply in a dialog, where
 * it can be appended or used as the new body. A changed body feeds back into the auto-save. The
 * back and save buttons also save directly, and the delete dialog removes the notebook and leaves
 * the screen.
 */
package com.dorvetor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Save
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvetor.app.KivoUiState
import com.dorvetor.app.KivoViewModel
import com.dorvetor.app.ui.components.ErrorBanner
import com.dorvetor.app.ui.components.KivoMascot
import com.dorvetor.app.ui.components.LoadingScreen
import com.dorvetor.app.ui.theme.KivoInk
import com.dorvetor.app.ui.theme.KivoInkSoft
import com.dorvetor.app.ui.theme.KivoLine
import com.dorvetor.app.ui.theme.KivoPurple
import com.dorvetor.app.ui.theme.KivoPurpleDark
import com.dorvetor.app.ui.theme.KivoPurpleSoft
import com.dorvetor.app.ui.theme.KivoWarm
import com.dorvetor.app.ui.theme.KivoWhite
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The screen reads notebook data and loading flags only from state. It writes through vm, and
 * onBack is called after the back-button save and after deletion.
 */
@Composable
fun NotebookEditorScreen(
    state: KivoUiState,
    vm: KivoViewModel,
    notebookId: String,
    onBack: () -> Unit
) {
    LaunchedEffect(notebookId) {
        // Keyed on notebookId, so the load runs on first composition and again only when a
        // different id is passed in.
        vm.loadNotebook(notebookId)
    }

    val nb = state.notebook
    // Shows the title bar whenever the notebook is missing. The loading animation appears only
    // while notebookLoading is true, so a null notebook after loading leaves just the title.
    if (state.notebookLoading || nb == null) {
        Column(Modifier.fillMaxSize().background(KivoWarm)) {
            Text("كشكول", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(20.dp))
            if (state.notebookLoading) LoadingScreen("بنفتح الكشكول…", state.me?.character ?: "nova")
        }
        // The states below are remembered only on compositions that get past this return. A later
        // return to the loading branch drops them, and seeded starts again as null.
        return
    }

    // nb.color must be a colour string that android.graphics.Color.parseColor accepts, such as
    // #RRGGBB; otherwise parseColor throws IllegalArgumentException.
    val accent = Color(android.graphics.Color.parseColor(nb.color))

    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Holds the id of the notebook whose title and body were last copied into title and content.
    // It stays null until the first copy, which keeps auto-save idle.
    var seeded by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var aiLoading by remember { mutableStateOf(false) }
    var aiError by remember { mutableStateOf<String?>(null) }
    var aiResult by remember { mutableStateOf<String?>(null) }
    var showAiResult by remember { mutableStateOf(false) }
    var lastAction by remember { mutableStateOf("improve") }
    val scope = rememberCoroutineScope()

    // Seed local editing state once per notebook
    LaunchedEffect(nb.id) {
        // Copying only when the id differs means a rerun of this effect for the same notebook does
        // not overwrite text the user has typed.
        if (seeded != nb.id) {
            title = nb.title
            content = nb.content
            seeded = nb.id
        }
    }

    // Debounced auto-save
    LaunchedEffect(title, content, seeded) {
        // LaunchedEffect cancels the running block whenever title, content or seeded changes, so
        // each keystroke restarts the wait. For example, edits at 0 s and 1.0 s give one save at
        // 2.4 s. Text equal to the loaded notebook is never saved here.
        if (seeded == nb.id && (title != nb.title || content != nb.content)) {
            delay(1400)
            vm.saveNotebook(nb.id, title, content, false)
        }
    }

    // Runs an AI action on the current content and shows the result in a dialog
    fun runAi(action: String) {
        // Blank content stops the request before any loading state is touched. Whitespace-only
        // text counts as blank.
        if (content.isBlank()) {
            aiError = "اكتب حاجة الأول عشان الـAI يساعدك."
            return
        }
        lastAction = action
        aiLoading = true
        aiError = null
        // rememberCoroutineScope is cancelled when this screen leaves composition, so an
        // unfinished request is abandoned then.
        scope.launch {
            val result = vm.assistNotes(content, action)
            // The spinner is cleared before the result is checked, so it stops on both success and
            // failure. If the failure has a null message, aiError stays null and no banner shows.
            aiLoading = false
            result
                .onSuccess {
                    aiResult = it
                    showAiResult = true
                }
                .onFailure { aiError = it.message }
        }
    }

    Column(
        Modifier.fillMaxSize().background(KivoWarm).imePadding()
    ) {
        // Top bar
        Row(
            Modifier
                .fillMaxWidth()
                .background(accent.copy(alpha = 0.13f))
                .padding(start = 12.dp, top = 44.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Saves the current text immediately, skipping the debounce, before navigating back.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(KivoWhite)
                    .clickable { vm.saveNotebook(nb.id, title, content, false); onBack() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", Modifier.size(19.dp), tint = KivoInk) }
            Spacer(Modifier.width(10.dp))
            Box(Modifier.size(10.dp).clip(CircleShape).background(accent))
            Spacer(Modifier.width(6.dp))
            Text("كشكول", color = KivoInkSoft, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.weight(1f))
            // The spinner reflects aiLoading only, which runAi sets before launching and clears
            // when the reply arrives.
            if (aiLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = KivoPurple,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(6.dp))
            }
            // Unlike the back button and auto-save, this call passes only three arguments, leaving
            // saveNotebook's fourth parameter at its default.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(KivoWhite)
                    .clickable { vm.saveNotebook(nb.id, title, content) },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.Save, "حفظ", Modifier.size(19.dp), tint = KivoPurple) }
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(KivoWhite)
                    .clickable { showDeleteConfirm = true },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.DeleteOutline, "حذف", Modifier.size(19.dp), tint = KivoInkSoft) }
        }

        // Paper-like writing area
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        ) {
            // The title is capped at 160 characters, so pasting 200 characters keeps the first
            // 160. singleLine keeps it on one line.
            BasicTextField(
                value = title,
                onValueChange = { title = it.take(160) },
                singleLine = true,
                textStyle = MaterialTheme.typography.headlineLarge.copy(
                    color = KivoInk, fontWeight = FontWeight.Bold
                ),
                cursorBrush = SolidColor(KivoPurple),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint is drawn beneath inner() while the title is blank. inner() is
                        // always drawn so the cursor and typed text appear.
                        if (title.isBlank()) Text(
                            "عنوان الكشكول",
                            style = MaterialTheme.typography.headlineLarge,
                            color = KivoInkSoft.copy(alpha = 0.5f)
                        )
                        inner()
                    }
                }
            )
            // Word count mark
            val words = content.trim().split(Regex("\\s+")).count { it.isNotBlank() }
            // The count trims the body, splits on runs of whitespace and ignores empty pieces. "
            // hi  there " gives 2, and an empty body gives 0.
            Text(
                "$words كلمة · بيتحفظ تلقائيًا",
                style = MaterialTheme.typography.labelSmall,
                color = KivoInkSoft,
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp)
            )
            Box(Modifier.fillMaxWidth().height(1.dp).background(KivoLine))
            // weight(1f) lets the body field take the height left over after the title, the count
            // line and the error banner.
            BasicTextField(
                value = content,
                onValueChange = { content = it },
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = KivoInk, lineHeight = 30.sp
                ),
                cursorBrush = SolidColor(KivoPurple),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        if (content.isBlank()) Text(
                            "ابدأ كتابة ملخصك…\nجرّب: «اشرح الفرق بين…» أو «لخص الفصل في ٥ نقاط».",
                            style = MaterialTheme.typography.bodyLarge,
                            color = KivoInkSoft.copy(alpha = 0.55f)
                        )
                        inner()
                    }
                }
            )

            // The banner stays until runAi is called again with non-blank content, which resets
            // aiError to null.
            if (aiError != null) {
                ErrorBanner(aiError!!)
                Spacer(Modifier.height(6.dp))
            }
        }

        // AI assist bar
        Column(
            Modifier
                .fillMaxWidth()
                .background(KivoPurpleSoft.copy(alpha = 0.72f))
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to "nova" when no user is loaded, the same value the loading screen
                // uses.
                KivoMascot(state.me?.character ?: "nova", 34.dp)
                Spacer(Modifier.width(5.dp))
                Text("مساعد الكتابة", style = MaterialTheme.typography.labelLarge, color = KivoInk)
                Spacer(Modifier.weight(1f))
                Text("KIVO AI", style = MaterialTheme.typography.labelSmall, color = KivoPurpleDark)
            }
            Spacer(Modifier.height(7.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair maps a visible label to the action string passed to runAi. weight(1f)
                // on every chip splits the row into four equal widths.
                listOf(
                    "لخّص" to "summarize",
                    "حسّن" to "improve",
                    "نقاط" to "bullets",
                    "اشرح" to "explain"
                ).forEach { (label, action) ->
                    AiAction(label, Modifier.weight(1f)) { runAi(action) }
                }
            }
        }
    }

    // Assist result dialog
    if (showAiResult && aiResult != null) {
        // Closing the dialog only clears showAiResult, so aiResult keeps the last answer until the
        // next successful action replaces it.
        AlertDialog(
            onDismissRequest = { showAiResult = false },
            title = { Text("نتيجة الذكاء الاصطناعي", style = MaterialTheme.typography.titleMedium) },
            confirmButton = {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton({ showAiResult = false }) { Text("إغلاق") }
                    TextButton({
                        // Trailing whitespace is trimmed before a blank line and the reply are
                        // added, so "notes\n" plus "X" becomes "notes\n\nX". The new content
                        // restarts the auto-save timer.
                        content = content.trimEnd() + "\n\n" + aiResult!!
                        showAiResult = false
                    }) { Text("إلحاق") }
                    TextButton({
                        // Replaces the whole body with the reply. Because the text differs from
                        // the stored notebook, auto-save writes it after the usual wait.
                        content = aiResult!!
                        showAiResult = false
                    }) { Text("استبدال") }
                }
            },
            text = {
                Text(
                    aiResult!!,
                    color = KivoInk,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.verticalScroll(rememberScrollState())
                )
            },
            containerColor = KivoWhite
        )
    }

    // Delete confirm
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton({
                    // Deletion does not save pending edits first, and the screen navigates back
                    // right after asking the view model to delete.
                    showDeleteConfirm = false
                    vm.deleteNotebook(nb.id)
                    onBack()
                }) { Text("حذف") }
            },
            dismissButton = { TextButton({ showDeleteConfirm = false }) { Text("لا") } },
            title = { Text("حذف الكشكول؟") },
            text = { Text("هيتحذف من الكتالوج بتاعك.") },
            containerColor = KivoWhite
        )
    }
}

/**
 * A clickable chip. Clipping comes before background and clickable, so both the fill and the press
 * ripple follow the 11 dp rounded shape.
 */
@Composable
private fun AiAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(11.dp))
            .background(KivoWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // maxLines = 1 keeps each label to one line inside its quarter-width chip.
        Text(text, color = KivoInk, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}
