/*
 * Plays a fake AVC clip through a RoxOperator that holds only RoxLoadOperation.
 * TimedExtractorShadow supplies a 16×8 format whose duration is FRAMES times STEP_US, and a
 * ShadowMediaCodec decoder copies each input buffer to the output. awaitTime renders over and over
 * while polling the VideoState's presentation time until a condition holds or a timeout passes.
 * With it, the test checks that starting playback moves time past two frame steps, stopping
 * freezes it, and a seek is consumed and lands exactly on the requested frame.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.media.MediaFormat
import android.net.Uri
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.TimedExtractorShadow
import ly.img.android.pesdk.backend.decoder.TimedExtractorShadow.Companion.STEP_US
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractorShadow::class])
class RoxLoadOperationTest {
    @Test(timeout = 30_000)
    fun videoStateCallsPlayStopAndSeekTheLoadedVideo() {
        TimedExtractorShadow.format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8).apply {
            setLong(MediaFormat.KEY_DURATION, TimedExtractorShadow.FRAMES * STEP_US)
        }
        // The decoder's CodecConfig uses buffer sizes of 8 and 8, and its lambda copies each input
        // buffer unchanged to the output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })
        val handler = StateHandler(SettingsList(IMGLYProduct.VESDK))
        handler.getStateModel(LoadSettings::class.java).source = Uri.parse("file:///sdcard/clip.mp4")
        handler.getStateModel(LoadState::class.java).loadSourceInfo()
        val video = handler.getStateModel(VideoState::class.java)
        val operator = RoxOperator(handler).apply { setOperations(RoxLoadOperation::class.java) }
        // Each render hands the time of the drawn frame to the VideoState.
        fun awaitTime(timeout: Long = 3000, condition: (Long) -> Boolean): Long {
            // The deadline is in wall-clock milliseconds.
            val end = System.currentTimeMillis() + timeout
            // The do-while renders at least once, with a 2 ms sleep between renders, and returns
            // the last time even if the deadline passed; with { false } it simply keeps rendering
            // for the whole timeout.
            do operator.render(true).also { Thread.sleep(2) } while (!condition(video.presentationTimeInNanoseconds) && System.currentTimeMillis() < end)
            return video.presentationTimeInNanoseconds
        }
        // STEP_US is in microseconds; multiplying by 1000 puts it in the nanosecond unit of
        // presentationTimeInNanoseconds.
        val step = STEP_US * 1000
        awaitTime(300) { false } // set up paused at 0

        video.startVideo()
        // Time must pass two whole steps, so more than one frame has advanced since the start.
        assertTrue(awaitTime { it > 2 * step } > 2 * step)
        video.stopVideo()
        val stoppedAt = awaitTime(300) { false }
        // Two windows of 300 ms that end on the same time show that playback really stopped.
        assertEquals(stoppedAt, awaitTime(300) { false })

        // 40 * step is a whole number of steps, so an exact equality can be expected once the seek
        // is done.
        video.seekTo(40 * step)
        assertEquals(-1L, video.seekTimeInNanoseconds) // taken by RoxLoadOperation
        assertEquals(40 * step, awaitTime { it == 40 * step })
        handler.getStateModel(EditorShowState::class.java).notifyOnPause() // stops decoding
    }
}
