/*
 * Drives GlVideoTexture through the timed extractor shadow, which gives 50 frames 40 ms apart, and
 * a codec shadow that copies input to output. Presentation time is watched by polling. The tests
 * cover ordered playback, stopping, seeking while paused, and resuming past the sought frame. They
 * also cover frame-by-frame stepping inside trim bounds, and a decoder thread that is waiting for
 * a frame request ending when the source is released.
 */
package ly.img.android.opengl.textures

import android.media.MediaFormat
import android.net.Uri
import ly.img.android.pesdk.backend.decoder.TimedExtractorShadow
import ly.img.android.pesdk.backend.decoder.TimedExtractorShadow.Companion.STEP_US
import ly.img.android.pesdk.backend.decoder.VideoSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractorShadow::class])
class GlVideoTextureTest {
    private val texture = GlVideoTexture()
    /**
     * Frame spacing in nanoseconds: 40 000 µs · 1000 = 40 000 000 ns.
     */
    private val step = STEP_US * 1000

    @Before
    fun setUp() {
        TimedExtractorShadow.format = MediaFormat.createVideoFormat("video/avc", 64, 32).apply {
            // 50 frames · 40 000 µs = 2 000 000 µs.
            setLong(MediaFormat.KEY_DURATION, TimedExtractorShadow.FRAMES * STEP_US)
        }
        // Output equals input, so no real video decoding takes place.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) })
        texture.setSource(VideoSource.create(Uri.parse("file:///sdcard/clip.mp4")), false)
    }

    /**
     * Stops decoding after each test so no decoder thread outlives it.
     */
    @After
    fun tearDown() = texture.stopVideoAndAudioDecoding()

    /**
     * Polls every 2 ms until the condition holds for the current time or timeout ms pass, and
     * returns the time last seen either way; a condition of false simply waits the whole timeout.
     */
    private fun awaitTime(timeout: Long = 3000, condition: (Long) -> Boolean): Long {
        val end = System.currentTimeMillis() + timeout
        while (!condition(texture.presentationTimeInNanoseconds) && System.currentTimeMillis() < end) Thread.sleep(2)
        return texture.presentationTimeInNanoseconds
    }

    @Test
    fun playsInOrderStopsAndSeeksWhilePaused() {
        texture.playVideoAndAudio(0, true)
        texture.textureHandle // attaching starts the decoder thread
        val seen = ArrayList<Long>()
        // Each round waits up to 100 ms for a time past the previous one; a round that times out
        // repeats the same time, which the sorted check still accepts.
        repeat(20) { seen.add(awaitTime(100) { it > (seen.lastOrNull() ?: -1) }) }
        assertTrue(seen.last() > 0)
        assertEquals(seen.sorted(), seen)

        texture.stopVideo()
        val stoppedAt = awaitTime(300) { false }
        // Two 300 ms waits read the same time, so playback no longer advances after stopVideo.
        assertEquals(stoppedAt, awaitTime(300) { false })

        texture.seekTo(7 * step)
        assertEquals(7 * step, awaitTime { it == 7 * step })
        // Seeking while stopped shows frame 7, at 280 000 000 ns, and stays there.
        assertEquals(7 * step, awaitTime(300) { false })

        Thread.sleep(1000) // the wall clock since the start passes the clip's 2 s
        // A resume, as GlSourceTileTexture.startVideo makes it: playback goes on from the frame sought.
        texture.startVideo()
        texture.playVideoAndAudio(texture.presentationTimeInNanoseconds, true)
        val resumed = ArrayList<Long>()
        // Each wait needs a time past the previous one, starting above frame 7, with 1.5 s allowed
        // per frame.
        repeat(5) { resumed.add(awaitTime(1500) { it > (resumed.lastOrNull() ?: (7 * step)) }) }
        assertTrue(resumed.toString(), resumed.first() > 7 * step)
        assertEquals(resumed.sorted(), resumed)
    }

    @Test
    fun frameByFrameYieldsOneFramePerWaitWithinTrimBounds() {
        texture.minFrameTimeInNanoseconds = 3 * step
        // Trim bounds of frames 3 and 6; frame-by-frame mode is started at 0 but first shows the
        // lower bound.
        texture.maxFrameTimeInNanoseconds = 6 * step
        texture.startFrameByFrameMode(0)
        texture.textureHandle
        assertEquals(3 * step, awaitTime { it == 3 * step })
        Thread.sleep(200) // lets the decoder finish the first frame before frames are requested
        val frames = ArrayList<Long>()
        do {
            val hasNext = texture.waitForNextFrame()
            frames.add(texture.presentationTimeInNanoseconds) // the last frame may come with false
        } while (hasNext)
        // After frame 3, each wait gives the next frame up to the upper bound; distinct() folds a
        // repeated final time.
        assertEquals(listOf(4 * step, 5 * step, 6 * step), frames.distinct())
        // Another wait after the upper bound is reached also returns false.
        assertFalse(texture.waitForNextFrame())
    }

    @Test
    fun releasingTheSourceEndsADecoderThatWaitsForAFrameRequest() {
        texture.startFrameByFrameMode(0)
        texture.textureHandle
        Thread.sleep(200) // the first frame is drawn, the decoder waits for the next request
        val decoder = GlVideoTexture::class.java.getDeclaredField("currentVideoDecoderThread")
            .apply { isAccessible = true }.get(texture) as Thread
        assertTrue(decoder.isAlive)
        // Released from another thread with a 3 s join, so a hang fails the assert instead of
        // blocking the test.
        Thread { texture.releaseSource() }.apply { start(); join(3000) }
        assertFalse(decoder.isAlive)
    }
}
