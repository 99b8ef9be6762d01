/*
 * Stands in for MediaExtractor under Robolectric with one track whose format the tests set through
 * the companion. A sample index drives getSampleTime, readSampleData and advance, and seekTo sets
 * that index from a time.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * One track of [FRAMES] one-byte samples, [STEP_US] apart, that seeks to a sample time (the
 * framework shadow has neither sample times nor seeking).
 */
@Implements(MediaExtractor::class)
class TimedExtractorShadow {
    private var index = 0

    @Implementation fun setDataSource(path: String, headers: Map<String, String>?) {}
    @Implementation fun getTrackCount() = 1
    @Implementation fun getTrackFormat(track: Int): MediaFormat = format
    @Implementation fun selectTrack(track: Int) {}
    /**
     * Time is index · 40 000 µs, and −1 once past the last of 50 samples.
     */
    @Implementation fun getSampleTime() = if (index < FRAMES) index * STEP_US else -1L
    /**
     * Returns false when stepping onto index 50, past the end.
     */
    @Implementation fun advance() = ++index < FRAMES
    @Implementation fun seekTo(timeUs: Long, mode: Int) {
        // Integer division rounds down, so 50 000 µs lands on sample 1 at 40 000 µs; the mode is
        // ignored.
        index = (timeUs / STEP_US).toInt()
    }
    @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (index >= FRAMES) return -1
        // Each sample is one byte holding its own index.
        buffer.put(offset, index.toByte())
        return 1
    }
    @Implementation fun release() {}

    companion object {
        const val FRAMES = 50
        const val STEP_US = 40_000L
        /**
         * Shared and static, so each test sets it before creating a source.
         */
        var format = MediaFormat()
    }
}
