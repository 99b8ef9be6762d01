/*
 * Tests AudioSource against the timed extractor shadow and a pass-through codec. Decoding runs to
 * the end of stream and restarts from a seek, and pause keeps chunks back until play. Playing as
 * output writes data into the shadow AudioTrack, and a parcel round trip keeps the URI and
 * headers.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractorShadow::class])
class AudioSourceTest {
    private val uri = Uri.parse("file:///sdcard/clip.m4a")

    @Before
    fun setUp() {
        TimedExtractorShadow.format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) })
    }

    /**
     * Pulls until pullNextAudioChunk returns false, giving up after about 1000 rounds, and records
     * each non-empty chunk's time in µs or END for the end-of-stream flag.
     */
    private fun AudioSource.pullAll(): List<Long> {
        val times = ArrayList<Long>()
        var rounds = 0
        while (pullNextAudioChunk { info, _ ->
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) times.add(END) else if (info.size > 0) times.add(info.presentationTimeUs)
            } && rounds++ < 1000) Unit
        return times
    }

    @Test
    fun decodesChunksToEndThenRestartsAtSeekTime() {
        val source = AudioSource.create(uri)
        assertTrue(source.hasAudio())
        // The decoder's output follows its input, and is drained after the input ends.
        assertEquals(List(TimedExtractorShadow.FRAMES) { it * TimedExtractorShadow.STEP_US } + END, source.pullAll())
        // The first pass gave 50 chunks at 0 … 1 960 000 µs, then END; seeking to 45 · 40 000 = 1
        // 800 000 µs moves the shadow to sample 45, so samples 45..49 follow.
        source.seekTo(45 * TimedExtractorShadow.STEP_US)
        assertEquals((45 until 50).map { it * TimedExtractorShadow.STEP_US } + END, source.pullAll())
        source.release()
    }

    @Test
    fun pauseHoldsDecodingUntilPlay() {
        val source = AudioSource.create(uri)
        source.pause()
        var chunks = 0
        // Five pulls while paused each report true but hand out no chunk.
        repeat(5) { assertTrue(source.pullNextAudioChunk { _, _ -> chunks++ }) }
        assertEquals(0, chunks)
        source.play()
        // After play, all 50 chunks plus the end marker arrive.
        assertEquals(TimedExtractorShadow.FRAMES + 1, source.pullAll().size)
    }

    @Test
    fun playAsOutputWritesChunksIntoPlayingTrack() {
        var bytes = 0
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> bytes += data.size }
        // Sums the bytes written to any shadow AudioTrack; the listener is removed again before
        // the asserts.
        ShadowAudioTrack.addAudioDataListener(listener)
        val source = AudioSource.create(uri)
        source.playAsOutput = true
        source.pullAll()
        ShadowAudioTrack.removeAudioDataListener(listener)
        assertTrue(bytes > 0)
        // Play time moved past zero while chunks were written.
        assertTrue(source.playTimeInNanoseconds > 0)
    }

    private companion object {
        /**
         * Marks an end-of-stream chunk; shadow sample times start at 0, so −1 cannot clash with
         * one.
         */
        const val END = -1L
    }

    @Test
    fun parcelKeepsUriAndHeaders() {
        val parcel = Parcel.obtain()
        AudioSource.create(uri, mapOf("Cookie" to "a=1")).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = AudioSource.CREATOR.createFromParcel(parcel)
        // The copy equals a source made without headers, yet still carries the headers, so
        // equality here does not depend on them.
        assertEquals(AudioSource.create(uri), copy)
        assertEquals(mapOf("Cookie" to "a=1"), copy!!.headers)
    }
}
