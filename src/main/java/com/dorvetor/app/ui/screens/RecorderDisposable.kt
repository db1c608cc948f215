package com.dorvetor.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.dorvetor.app.util.WavRecorder

/** Disposable that cancels the recording when the effect leaves the composition. */
internal class RecorderDisposable(
    private val recorder: WavRecorder,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition or its keys change.
     */
    override fun dispose() {
        recorder.cancel()
    }
}
