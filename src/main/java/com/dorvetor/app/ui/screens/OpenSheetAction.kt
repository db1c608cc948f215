package com.dorvetor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dorvetor.app.data.Annotation
import com.dorvetor.app.data.Paragraph

/**
 * Binds one paragraph and its sheet state to openSheet, so it can be passed anywhere a no-argument
 * callback is expected.
 */
private class OpenSheetAction(
    private val paragraph: Paragraph,
    private val annotations: List<Annotation>,
    private val selectedParagraph: MutableState<Paragraph?>,
    private val sheetAnnotation: MutableState<Annotation?>,
    private val sheetColor: MutableState<String>,
    private val sheetNote: MutableState<String>,
    private val showSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openSheet(annotations, selectedParagraph, sheetAnnotation, sheetColor, sheetNote, showSheet, paragraph)
    }
}
