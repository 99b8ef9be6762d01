package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Playback state of a video source: play flag, seek request and the time of the shown frame.
 */
open class VideoState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"
        /**
         * These strings must equal the names listed by the generated accessors, for example
         * "VideoState.REQUEST_SEEK".
         */
        const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"
        const val SEEK_START = "$CLASS.SEEK_START"
        const val SEEK_STOP = "$CLASS.SEEK_STOP"
        const val VIDEO_START = "$CLASS.VIDEO_START"
        const val VIDEO_STOP = "$CLASS.VIDEO_STOP"
        /** The export asks the decoder for its next frame. */
        const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"
    }

    /** The pending seek time, -1 when none is pending. */
    @Volatile
    var seekTimeInNanoseconds = -1L

    /** The time of the frame that is shown. */
    @Volatile
    var presentationTimeInNanoseconds = 0L

    /**
     * Volatile so a write is seen by other threads without a lock.
     */
    @Volatile
    var isPlaying = false
        private set

    /** False once the decoder has no frame after the current one. */
    @Volatile
    var hasNextFrame = true

    fun seekTo(timeInNanoseconds: Long) {
        // Set before dispatching so listeners of REQUEST_SEEK read the new time.
        seekTimeInNanoseconds = timeInNanoseconds
        dispatchEvent(Event.REQUEST_SEEK)
    }

    fun notifySeekStart() = dispatchEvent(Event.SEEK_START)

    fun notifySeekStop() = dispatchEvent(Event.SEEK_STOP)

    fun startVideo() {
        // Set before dispatching so VIDEO_START listeners already see isPlaying true. stopVideo
        // keeps the same order.
        isPlaying = true
        dispatchEvent(Event.VIDEO_START)
    }

    fun stopVideo() {
        isPlaying = false
        dispatchEvent(Event.VIDEO_STOP)
    }

    fun requestNextExportFrame() = dispatchEvent(Event.REQUEST_NEXT_FRAME)
}
