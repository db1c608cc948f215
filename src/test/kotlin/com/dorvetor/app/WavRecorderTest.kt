/*
 * Checks WavRecorder against a shadow microphone that feedAudio fills with a known byte pattern,
 * then silence. One test reads a full second back and checks each header field and every data
 * byte. The other checks that 598 bytes give no recording and that a second stop also gives null.
 */
package com.dorvetor.app

import com.dorvetor.app.util.WavRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** A recording comes back as 16 kHz mono 16-bit WAV: a 44-byte little-endian header, then the PCM as read. */
@RunWith(RobolectricTestRunner::class)
class WavRecorderTest {
    @After fun clear() = ShadowAudioRecord.clearSource()

    @Test fun stopWrapsThePcmInAWavHeader() {
        feedAudio(32_000)
        val rec = WavRecorder()
        assertTrue(rec.start())
        Thread.sleep(300)
        val wav = rec.stop()!!
        // The silence after the limit adds no bytes, so the file is 44 + 32000 bytes long.
        assertEquals(44 + 32_000, wav.size)
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size is the file length minus 8: 32044 - 8 = 32036.
        assertEquals(32_036, h.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(listOf(16, 1, 1), listOf(h.getInt(16), h.getShort(20).toInt(), h.getShort(22).toInt()))
        // Byte rate is 16000 samples × 2 bytes × 1 channel = 32000.
        assertEquals(listOf(16_000, 32_000), listOf(h.getInt(24), h.getInt(28)))
        assertEquals(listOf(2, 16), listOf(h.getShort(32).toInt(), h.getShort(34).toInt()))
        assertEquals("data", String(wav, 36, 4))
        assertEquals(32_000, h.getInt(40))
        assertEquals((0 until 32_000).map { (it % 251).toByte() }, wav.drop(44))
    }

    @Test fun aTooShortRecordingIsNone() {
        // 598 bytes are 299 samples, under 19 ms at 16 kHz.
        feedAudio(598)
        val rec = WavRecorder()
        assertTrue(rec.start())
        Thread.sleep(200)
        assertNull(rec.stop())
        assertNull(rec.stop())   // not recording any more
    }
}

/** The microphone gives limit bytes (byte i is i % 251, loud enough to be heard), then silence. */
internal fun feedAudio(limit: Int) {
    var sent = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // A running offset keeps byte i of the whole stream equal to i % 251 across reads and
        // stops at limit bytes in total. For example, with limit 598 and size 4096, the first read
        // gives 598 bytes and later reads give 0.
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val n = minOf(size, limit - sent)
            // The short sleep keeps a reading loop from spinning at full speed once the data runs
            // out.
            if (n <= 0) { Thread.sleep(5); return 0 }
            for (i in 0 until n) data[offset + i] = ((sent + i) % 251).toByte()
            sent += n
            return n
        }
    })
}
