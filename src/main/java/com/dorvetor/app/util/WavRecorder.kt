/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a background daemon thread and returns it
 * as an in-memory WAV file. start() opens an AudioRecord, and its worker thread copies chunks into
 * a shared buffer while the running flag stays set. stop() clears the flag, stops the recorder,
 * waits briefly for the worker, releases the recorder and wraps the collected PCM with wav().
 * cancel() tears down the same way but discards the audio. Both threads lock the buffer whenever
 * they touch it.
 */
package com.dorvetor.app.util

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class WavRecorder {
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    private val buffer = ByteArrayOutputStream()
    private val running = AtomicBoolean(false)

    val isRecording: Boolean get() = running.get()

    /**
     * Returns false without changing any state if the minimum buffer size query fails or the
     * recorder does not initialize. The recorder gets twice the minimum buffer size as headroom.
     */
    fun start(): Boolean {
        if (isRecording) return true
        val min = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        if (min <= 0) return false
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, min * 2)
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        buffer.reset()
        record = r
        running.set(true)
        r.startRecording()
        worker = thread(isDaemon = true, name = "kivo-wav-recorder") {
            val bytes = ByteArray(min)
            try {
                while (running.get()) {
                    // The cap of 1,600,000 bytes at 16000 × 2 = 32,000 bytes per second holds 50
                    // seconds of audio.
                    val read = r.read(bytes, 0, bytes.size)
                    // Captured PCM is capped; anything beyond the cap is dropped.
                    if (read > 0) synchronized(buffer) { if (buffer.size() < 1_600_000) buffer.write(bytes, 0, read) }
                    // A negative result is an error code and ends the loop, while a read of zero
                    // bytes just loops again.
                    if (read < 0) break
                }
            } catch (_: Throwable) {}
        }
        return true
    }

    /**
     * Returns null when not recording or when fewer than 600 bytes (300 samples, about 19 ms) were
     * captured.
     */
    fun stop(): ByteArray? {
        if (!running.get()) return null
        running.set(false)
        try { record?.stop() } catch (_: Throwable) {}
        try { worker?.join(900) } catch (_: Throwable) {}
        try { record?.release() } catch (_: Throwable) {}
        record = null
        worker = null
        // The lock is needed because the worker may still be writing if the 900 ms join timed out.
        val pcm = synchronized(buffer) { buffer.toByteArray() }
        if (pcm.size < 600) return null
        return wav(pcm)
    }

    /**
     * Unlike stop(), this method does not wait for the worker thread.
     */
    fun cancel() {
        running.set(false)
        try { record?.stop() } catch (_: Throwable) {}
        try { record?.release() } catch (_: Throwable) {}
        record = null
        worker = null
        synchronized(buffer) { buffer.reset() }
    }

    // Wraps 16-bit mono PCM in a 44-byte RIFF/WAVE header.
    private fun wav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        // The RIFF size counts everything after its first 8 bytes, so a 32,000-byte PCM body gives
        // 32,036.
        val totalDataLen = pcm.size + 36
        val byteRate = sampleRate * 2
        d.writeBytes("RIFF"); d.writeIntLE(totalDataLen); d.writeBytes("WAVE")
        d.writeBytes("fmt "); d.writeIntLE(16); d.writeShortLE(1); d.writeShortLE(1)
        d.writeIntLE(sampleRate); d.writeIntLE(byteRate); d.writeShortLE(2); d.writeShortLE(16)
        d.writeBytes("data"); d.writeIntLE(pcm.size); d.write(pcm); d.flush()
        return out.toByteArray()
    }

    /**
     * DataOutputStream writes integers big-endian, so these helpers write the low byte first, as
     * WAV requires.
     */
    private fun DataOutputStream.writeIntLE(v: Int) { write(v and 0xff); write((v shr 8) and 0xff); write((v shr 16) and 0xff); write((v shr 24) and 0xff) }
    private fun DataOutputStream.writeShortLE(v: Int) { write(v and 0xff); write((v shr 8) and 0xff) }
}
