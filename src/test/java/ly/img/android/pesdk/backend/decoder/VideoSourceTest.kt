/*
 * Registers tracks with the stock ShadowMediaExtractor for a file URI and checks what VideoSource
 * reads from them. It checks the video track found after an audio one, with its rotation, frame
 * rate and duration. It also checks that the source is no video, with zero size, when there is no
 * video track or nothing is registered.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import android.net.Uri
import ly.img.android.pesdk.backend.model.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoSourceTest {
    private val uri = Uri.parse("file:///sdcard/clip.mp4")

    /**
     * Tracks are keyed by the URI string, each with 8 bytes of sample data.
     */
    private fun addTrack(format: MediaFormat) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()), format, ByteArray(8))

    @Test
    fun readsVideoTrackAfterAudioWithRotationFrameRateAndDuration() {
        addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
        addTrack(MediaFormat.createVideoFormat("video/avc", 320, 240).apply {
            setInteger("rotation-degrees", 90)
            setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            setLong(MediaFormat.KEY_DURATION, 2_000_000L)
        })
        val source = VideoSource.create(uri)
        assertTrue(source.isSupportedVideoContainer)
        // ImageSize keeps 320 × 240 with rotation 90, while width and height report the turned 240
        // × 320.
        assertEquals(ImageSize(320, 240, 90), source.size)
        assertEquals(240, source.width)
        assertEquals(320, source.height)
        assertEquals(25, source.frameRate)
        assertEquals(2_000_000L, source.durationInMicroseconds)
    }

    @Test
    fun containerWithoutVideoTrackIsNoVideo() {
        addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
        val source = VideoSource.create(uri)
        assertFalse(source.isSupportedVideoContainer)
        // Without a video track the size is ImageSize.ZERO.
        assertEquals(ImageSize.ZERO, source.size)
    }

    @Test
    fun unreadableContainerIsNoVideo() {
        // Nothing is registered for this URI, so the container cannot be read.
        assertFalse(VideoSource.create(Uri.parse("file:///sdcard/missing.mp4")).isSupportedVideoContainer)
    }
}
