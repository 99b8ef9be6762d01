/*
 * Plays a VideoSource into the GL surface texture using one video decoder thread and, when the
 * source has an audio track and audio is wanted, one audio thread. Callers change playback through
 * small methods that each build a fresh VideoDecoderState copy and swap it in. At the top of each
 * pass the video loop reads whichever state object is current and acts on its pending seek, its
 * mode and its frame range. Stream mode paces frames against the audio play time or a wall clock,
 * while frame-by-frame mode lets one frame through per waitForNextFrame request. Decoded frames
 * reach the texture through its SurfaceTexture, whose frame-available callback is passed on to
 * onUpdate.
 */
package ly.img.android.opengl.textures

import android.annotation.TargetApi
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * The texture is its own frame-available listener, registered in onAttach and removed in
 * onRelease.
 */
class GlVideoTexture(width: Int = 1, height: Int = 1) : GlSurfaceTexture(width, height), SurfaceTexture.OnFrameAvailableListener {

    /**
     * A fair lock held around every seek, pause and play on the sources and around each audio
     * buffer fill, so the audio thread never fills a buffer while the video thread moves the
     * sources.
     */
    private val seekLock = ReentrantLock(true)
    /**
     * Taken only by the audio thread, always nested inside seekLock.
     */
    private val audioSeekLock = ReentrantLock(true)


    private var videoSource: VideoSource? = null

    private var audioSource: AudioSource? = null

    /**
     * This is also the audio thread's loop condition, so setting it to false ends that thread
     * after its current pass.
     */
    private var playAudio: Boolean = false
        set(value) {
            // Starts the audio thread only on a false-to-true change and only when none is
            // running. The field is written first, so the new thread reads true.
            val startThread = value && field.not() && isAudioDecoderRunning.not()
            field = value
            if (startThread) {
                val thread = TerminableThread("audio decoder", audioDecoderRunnable)
                thread.start()
                currentAudioDecoderThread = thread
            }

        }

    /**
     * Pooled snapshot of playback settings that the video thread reads once per pass.
     */
    private class VideoDecoderState : Recyclable {
        /**
         * -1 means no seek is pending; the video thread sets it back to -1 once it has taken a
         * seek.
         */
        var seekTimeInNanos: Long = -1
        /**
         * Milliseconds the video thread sleeps per pass while paused with no seek pending:
         * SEEK_WAIT (30) while scrubbing, PAUSE_WAIT (1000) after stopVideo.
         */
        var temporalWaitTime: Long = SEEK_WAIT
        /**
         * While true, the clock is frozen at presentationTimeInNanoseconds and frames are decoded
         * only for a pending seek.
         */
        var isInTemporalPausedMode: Boolean = false
        var isInStreamMode = true

        /**
         * Frame range in nanoseconds, compared in microseconds in the decode loop; a minimum below
         * zero or a maximum of zero or less leaves that side open. Looping restarts at the
         * minimum.
         */
        var minFrameTimeInNanoseconds = 0L
        var maxFrameTimeInNanoseconds = 0L

        var loopVideo = true

        var presentationTimeInNanoseconds: Long = 0

        /**
         * Copies the nine playback fields, including startAtNanosecond declared further down, but
         * not alsoRecyclable.
         */
        fun set(decoderState: VideoDecoderState) {
            seekTimeInNanos = decoderState.seekTimeInNanos
            temporalWaitTime = decoderState.temporalWaitTime
            isInTemporalPausedMode = decoderState.isInTemporalPausedMode
            isInStreamMode = decoderState.isInStreamMode
            minFrameTimeInNanoseconds = decoderState.minFrameTimeInNanoseconds
            maxFrameTimeInNanoseconds = decoderState.maxFrameTimeInNanoseconds
            loopVideo = decoderState.loopVideo
            startAtNanosecond = decoderState.startAtNanosecond
            presentationTimeInNanoseconds = decoderState.presentationTimeInNanoseconds
        }

        companion object : Recycler<VideoDecoderState>(5, { VideoDecoderState() }) {
            // Takes an instance from the pool and copies the given state into it; setVideoState
            // builds each replacement this way.
            fun obtain(decoderState: VideoDecoderState): VideoDecoderState = obtain().also { it.set(decoderState) }
        }

        var startAtNanosecond: Long = 0L
        override var alsoRecyclable: Recyclable? = null
        override fun recycle() {
            VideoDecoderState.recycle(this)
        }
    }

    /**
     * Volatile because the caller, video and audio threads all read it. It turns false when
     * decoding stops or frames run out without looping; both decoder loops check it and
     * waitForNextFrame returns it.
     */
    @Volatile
    private var nextFrameAvailable = false
    private val videoDecoderRunnable = DoExtractVideoFrames()
    private val audioDecoderRunnable = DoExtractAudioFrames()
    private var currentVideoDecoderThread: TerminableThread? = null
    private var currentAudioDecoderThread: TerminableThread? = null
    private val isVideoDecoderRunning: Boolean
        get() = currentVideoDecoderThread?.willStayRunning() == true


    private val isAudioDecoderRunning: Boolean
        get() = currentAudioDecoderThread?.willStayRunning() == true


    var onUpdate: (() -> Unit)? = null
    private var lastFramePullID = 0

    private var lastFramePulls = LongArray(0)

    /**
     * One-shot requests. The video loop consumes each with compareAndSet at the end of a pass,
     * then pauses or plays both sources under seekLock.
     */
    private var shouldPause = AtomicBoolean(false)
    private var shouldPlay = AtomicBoolean(false)

    /**
     * Handshake for frame-by-frame mode: waitForNextFrame sets the request and spins until the
     * frame is rendered. videoFrameIsRepresentativeYet consumes the request, and the video loop
     * sets rendered after each non-stream pass or when frames run out.
     */
    private val isFrameRendered = AtomicBoolean(false)
    private val isFrameRequested = AtomicBoolean(false)

    /**
     * Callers replace this through setVideoState. The video thread holds its own reference for a
     * whole pass, so a change made mid-pass takes effect on the next pass.
     */
    private var videoDecoderState = VideoDecoderState()

    val presentationTimeInNanoseconds
        get() = videoDecoderState.presentationTimeInNanoseconds


    var minFrameTimeInNanoseconds: Long
        get() = videoDecoderState.minFrameTimeInNanoseconds
        set(value) {
            // Goes through a copy, so the running pass keeps the range it started with.
            setVideoState {
                minFrameTimeInNanoseconds = value
            }
        }

    var maxFrameTimeInNanoseconds: Long
        get() = videoDecoderState.maxFrameTimeInNanoseconds
        set(value) {
            setVideoState {
                maxFrameTimeInNanoseconds = value
            }
        }

    /**
     * Starting here covers a source that was set while detached, since setSource starts decoding
     * only when attached.
     */
    override fun onAttach(handle: Int) {
        super.onAttach(handle)

        if (videoSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startDecoding()
        }

        // Relies on super.onAttach having created the surface texture.
        surfaceTexture!!.setOnFrameAvailableListener(this)
    }

    override fun onRelease() {
        // The decoder threads end before their sources and the surface are released.
        stopVideoAndAudioDecoding()
        super.onRelease()

        surfaceTexture?.setOnFrameAvailableListener(null)

        videoSource?.release()
        audioSource?.release()

        videoSource = null
        audioSource = null
    }

    /**
     * Does nothing while a video thread is alive, so repeated calls from playVideoAndAudio start
     * no extra threads.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun startDecoding() {
        if (isVideoDecoderRunning.not()) {
            val thread = TerminableThread("video decoder", videoDecoderRunnable)
            // If the video thread crashes, the source swaps out its broken decoder and decoding
            // starts again.
            thread.setUncaughtExceptionHandler { _, throwable ->
                Log.e(TAG, "Video thread crashed, retry decoding with other decoder", throwable)
                excludeCodecAndRestart()
            }
            thread.start()
            currentVideoDecoderThread = thread


            // Needed because the playAudio setter starts a thread only when the value changes, and
            // it may already have been true.
            if (playAudio && isAudioDecoderRunning.not()) {
                val newThread = TerminableThread("audio decoder", audioDecoderRunnable)
                newThread.start()
                currentAudioDecoderThread = newThread
            }

        }
    }

    /**
     * Runs on the crashed thread, from its uncaught exception handler.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun excludeCodecAndRestart() {
        videoSource?.swapBrokenDecoder()
        startDecoding()
    }

    /**
     * Unlike onRelease, this keeps the texture and its listener and drops only the sources, after
     * both threads have been told to end.
     */
    fun releaseSource() {
        stopVideoAndAudioDecoding()
        audioSource?.release()
        audioSource = null

        videoSource?.release()
        videoSource = null
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun setSource(videoSource: VideoSource, playAudio: Boolean = true) {
        stopVideoAndAudioDecoding()
        // Set early so that waitForNextFrame waits for the new thread's first frame instead of
        // returning false at once.
        nextFrameAvailable = true

        this.videoSource = videoSource

        // Any failure while building the audio source, or a source without an audio track, leaves
        // audio off and does not fail setSource.
        val newAudioSource: AudioSource? = try {
            val audioSource = AudioSource.create(videoSource)

            audioSource.playAsOutput = playAudio
            audioSource.takeIf { it.hasAudio() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        audioSource = newAudioSource
        // Audio plays only when asked for and the source actually has an audio track. Setting
        // this may start the audio thread, which reads the source assigned above.
        this.playAudio = playAudio && newAudioSource != null

        if (isAttached()) {
            startDecoding()
        }
    }

    /**
     * Fired when the decoder renders a buffer to the surface; the event is passed straight to
     * onUpdate.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        onUpdate?.invoke()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun startFrameByFrameMode(startAtNanosecond: Long) {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).also {
            it.startAtNanosecond = startAtNanosecond
            it.isInStreamMode = false
            it.seekTimeInNanos = startAtNanosecond
            it.presentationTimeInNanoseconds = startAtNanosecond
        }
        playAudio = false
        audioSource?.playAsOutput = false
        shouldPause.set(false)
        shouldPlay.set(true)
        isFrameRequested.set(true)
    }

    /**
     * For example, at a frame rate of 30 this comes to about 33.3 ms. It needs a source to be set.
     */
    private fun frameTimeInNanoseconds() = 1_000_000_000L / videoSource!!.frameRate

    // Changes are applied to a copy which then replaces the current state.
    private inline fun setVideoState(changeValueBlock: VideoDecoderState.() -> Unit) {
        // Any thread still holding the old object keeps its values; the old object is not returned
        // to the pool here.
        val newState = VideoDecoderState.obtain(videoDecoderState)
        newState.changeValueBlock()
        videoDecoderState = newState
    }

    /**
     * Freezes the clock for scrubbing. Each later seekTo then decodes a single frame at that time,
     * and the loop polls every 30 ms in between.
     */
    fun seekStart() {
        setVideoState {
            temporalWaitTime = SEEK_WAIT
            isInTemporalPausedMode = true
        }
    }

    /**
     * Lets the clock run again; in stream mode the audio or wall clock decides the position from
     * then on.
     */
    fun seekStop() {
        setVideoState {
            isInTemporalPausedMode = false
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun stopVideo() {
        setVideoState {
            temporalWaitTime = PAUSE_WAIT
            isInTemporalPausedMode = true
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun startVideo() {
        setVideoState {
            temporalWaitTime = SEEK_WAIT
            isInTemporalPausedMode = false
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun startStreamMode() {
        // The state has no playAudio field, so this sets the texture's property, which may start
        // the audio thread.
        setVideoState {
            playAudio = true
            isInStreamMode = true
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun seekTo(startAtNanosecond: Long) {
        setVideoState {
            seekTimeInNanos = startAtNanosecond
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun stopVideoAndAudioDecoding() {
        seekLock.withLock {
            nextFrameAvailable = false
        }

        currentVideoDecoderThread?.terminateSync()
        currentAudioDecoderThread?.terminateSync()

        videoSource?.release()
        audioSource?.release()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun pauseVideoAndAudio() {
        shouldPlay.set(false)
        shouldPause.set(true)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun playVideoAndAudio(atNanosecond: Long, isPlaying: Boolean) {
        shouldPause.set(isPlaying.not())
        shouldPlay.set(isPlaying)
        startDecoding()
        setVideoState {
            seekTimeInNanos = atNanosecond
        }
    }

    /**
     * Blocks the caller, polling every 1 ms, until the video loop marks a frame as rendered. The
     * return value is false once no more frames can come.
     */
    fun waitForNextFrame(): Boolean {
        if (nextFrameAvailable) {
            isFrameRendered.set(false)
            isFrameRequested.set(true)

            while (isFrameRendered.get().not()) {
                Thread.sleep(1)
            }
        }
        return nextFrameAvailable
    }

    /**
     * Wall clock origin: the current time minus startTime equals the playback position, so seeks
     * and loop restarts reset it.
     */
    private var startTime = System.nanoTime()
    private val currentTimeInNanoseconds: Long
        get() {
            val source = audioSource
            return when {
                videoDecoderState.isInTemporalPausedMode -> videoDecoderState.presentationTimeInNanoseconds
                playAudio && source != null -> source.playTimeInNanoseconds
                else -> System.nanoTime() - startTime
            }
        }

    /**
     * Called on every spin of the video loop's busy wait, using the current state rather than the
     * pass's copy, so pausing ends the wait at once. For example, in stream mode a frame at 40 ms
     * with the clock at 35 ms returns false until the clock reaches 40 ms.
     */
    private fun videoFrameIsRepresentativeYet(
        state: VideoDecoderState,
        presentationTimeInNanoseconds: Long
    ): Boolean {
        return when {
            state.isInTemporalPausedMode -> {
                true
            }
            state.isInStreamMode -> {
                currentTimeInNanoseconds >= presentationTimeInNanoseconds
            }
            else -> {
                // In frame by frame mode a frame is only shown once it was requested.
                if (presentationTimeInNanoseconds >= state.startAtNanosecond) {
                    // compareAndSet consumes the request, so exactly one frame passes per request.
                    return isFrameRequested.compareAndSet(true, false)
                } else {
                    true
                }
            }
        }
    }

    /**
     * Body of the video thread. Each pass takes the current state and applies any pending seek,
     * then decodes until one in-range frame is rendered. It then waits until that frame is due,
     * handles end of stream and looping, and finally applies queued pause and play requests.
     */
    private inner class DoExtractVideoFrames : (TerminableLoop) -> Unit {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        override fun invoke(loop: TerminableLoop) {
            // Without a source the thread ends at once.
            val localVideoSource = videoSource ?: return

            setSize(localVideoSource.width, localVideoSource.height)

            // Spins until the surface texture has produced its Surface, which happens once the
            // texture is attached.
            var outputSurface: Surface? = surface
            while (outputSurface == null) {
                Thread.sleep(1)
                outputSurface = surface
            }

            localVideoSource.setSurface(outputSurface)


            nextFrameAvailable = true

            startTime = System.nanoTime()

            while (loop.isAlive && nextFrameAvailable) {

                if (nextFrameAvailable.not()) {
                    return
                }

                val localState = videoDecoderState

                val isFrameByFrame = localState.isInStreamMode.not() && localState.isInTemporalPausedMode.not()

                val seekTime = localState.seekTimeInNanos

                // Clearing this on the shared object makes each seek run only once. A seekTo that
                // arrives after this read lands in a new state object and is picked up on the next
                // pass.
                localState.seekTimeInNanos = -1L

                // Sources take microseconds: a seek to 1_500_000_000 ns moves both sources to
                // 1_500_000 µs.
                if (seekTime >= 0) {
                    localState.presentationTimeInNanoseconds = seekTime
                    // Moves the wall clock to the frame sought, as the loop restart below does.
                    startTime = System.nanoTime() - seekTime
                    seekLock.withLock {
                        localVideoSource.seekTo(seekTime / 1000L, 0)
                        audioSource?.seekTo(seekTime / 1000L, 0)
                    }
                }

                // Decodes only when playing or when a seek is pending; otherwise the pass just
                // sleeps for temporalWaitTime.
                if (localVideoSource.isDecoderRunning && (localState.isInTemporalPausedMode.not() || seekTime >= 0)) {
                    var outputPresentationTime = -1L
                    // While paused, the lower bound is the seek target, so earlier frames are
                    // decoded but not drawn and the result is the first frame at or after the
                    // target. The upper bound 0 leaves the range open above.
                    val minFrameTimeInMicroseconds = (if (localState.isInTemporalPausedMode) seekTime else localState.minFrameTimeInNanoseconds) / 1000
                    val maxFrameTimeInMicroseconds = (if (localState.isInTemporalPausedMode) 0 else localState.maxFrameTimeInNanoseconds) / 1000

                    val framePullID = lastFramePullID++
                    nextFrameAvailable = run {
                        // Nothing is decoded, so outputPresentationTime stays -1 and the pass goes
                        // on.
                        if (localVideoSource.isDecoderRunning.not()) {
                            return@run true
                        }

                        // Uses the source's current decoder, or creates one on the source's
                        // surface.
                        val decoder = localVideoSource.currentDecoder
                            ?: localVideoSource.surface?.let { localVideoSource.initDecoder(it) }
                            ?: throw RuntimeException("you need to setSurface first")

                        var frameReached = false
                        // After the input has ended, the output is still drained up to the end of
                        // stream, so no frame the decoder holds is lost.
                        while (frameReached.not() && (localVideoSource.inputAvailable || localVideoSource.outputAvailable)) {
                            if (localVideoSource.inputAvailable) {
                                val inputReturn = localVideoSource.queueInput(decoder, minFrameTimeInMicroseconds)

                                // A return of 0 marks the input as ended.
                                localVideoSource.inputAvailable = inputReturn != 0
                            }

                            if (localVideoSource.outputAvailable) {
                                val lastFrameTimeInMicroseconds = maxFrameTimeInMicroseconds.butMax(localVideoSource.durationInMicroseconds)
                                val decoderStatus =
                                    decoder.dequeueOutputBuffer(localVideoSource.bufferInfo, 1000)

                                localVideoSource.outputAvailable = when {
                                    decoderStatus >= 0 -> {
                                        localVideoSource.lastFramePresentationTimeInMicroseconds = localVideoSource.bufferInfo.presentationTimeUs

                                        // Example: with a minimum of 2_000_000 µs and no maximum,
                                        // a frame at 1_960_000 µs is released without drawing, and
                                        // the next one at 2_000_000 µs is drawn.
                                        val isAfterFirst = minFrameTimeInMicroseconds < 0 || localVideoSource.bufferInfo.presentationTimeUs >= minFrameTimeInMicroseconds
                                        val isBeforeLast = lastFrameTimeInMicroseconds <= 0 || localVideoSource.bufferInfo.presentationTimeUs <= lastFrameTimeInMicroseconds
                                        val doRender =
                                            localVideoSource.bufferInfo.size != 0 && isAfterFirst && isBeforeLast

                                        // Releasing with render set to true sends the buffer to
                                        // the surface, which in turn fires onFrameAvailable.
                                        decoder.releaseOutputBuffer(decoderStatus, doRender)

                                        if (doRender) {
                                            frameReached = true
                                            if (localState.presentationTimeInNanoseconds == localVideoSource.bufferInfo.presentationTimeUs * 1000) {
                                                Log.i("IMGLY", "Decoding same frame as before")
                                            }
                                            outputPresentationTime = localVideoSource.bufferInfo.presentationTimeUs * 1000
                                        }
                                        ((localVideoSource.bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) && isBeforeLast
                                    }
                                    else -> {
                                        true
                                    }
                                }

                                // Leaves as soon as a frame is drawn or output stops; the value
                                // returned says whether output continues.
                                if (frameReached || localVideoSource.outputAvailable.not()) {
                                    return@run localVideoSource.outputAvailable
                                }

                            } else {
                                return@run false
                            }
                        }
                        // Input and output had ended before a frame was drawn.
                        return@run false
                    }

                    // Frame-by-frame mode found no more frames, so the waiting caller is released
                    // and the thread ends.
                    if (isFrameByFrame && outputPresentationTime < 0) {
                        nextFrameAvailable = false
                        isFrameRendered.set(true)

                        return
                    } else {
                        invalidateSurface()

                        if (localState.isInTemporalPausedMode) {
                            // While paused, the decoded frame becomes the shown position right
                            // away, without pacing.
                            localState.presentationTimeInNanoseconds = outputPresentationTime
                        } else {
                            // Busy wait until the frame is due.
                            while (loop.isAlive && videoFrameIsRepresentativeYet(videoDecoderState, outputPresentationTime).not()) {

                            }
                            localState.presentationTimeInNanoseconds = outputPresentationTime
                        }

                    }
                    if (localState.isInStreamMode) {
                        // End of stream reached: restart from the first frame.
                        if (localState.loopVideo && nextFrameAvailable.not()) {
                            // Example: with a minimum of 1 s, startTime moves back so that the
                            // wall clock reads 1 s right now.
                            startTime = System.nanoTime() - localState.minFrameTimeInNanoseconds
                            localState.presentationTimeInNanoseconds = localState.minFrameTimeInNanoseconds

                            seekLock.withLock {
                                localVideoSource.seekTo(localState.minFrameTimeInNanoseconds / 1000, 0)
                                audioSource?.seekTo(
                                    localState.minFrameTimeInNanoseconds / 1000,
                                    0
                                )
                            }
                            // Keeps the loop running after the restart.
                            nextFrameAvailable = true
                        }
                    } else {
                        // Frame-by-frame mode: wakes the caller in waitForNextFrame.
                        isFrameRendered.set(true)
                    }
                } else {
                    Thread.sleep(localState.temporalWaitTime)
                }

                if (shouldPause.compareAndSet(true, false)) {
                    seekLock.withLock {
                        localVideoSource.pause()
                        audioSource?.pause()
                    }
                }

                if (shouldPlay.compareAndSet(true, false)) {
                    seekLock.withLock {
                        localVideoSource.play()
                        audioSource?.play()
                    }
                }
            }

            // When the video thread ends, the audio thread is ended as well.
            currentAudioDecoderThread?.terminateSync()
        }
    }

    /**
     * Body of the audio thread. It fills the audio track buffer whenever playback is not paused,
     * frames remain and the decoder runs; otherwise it goes round again without sleeping.
     */
    private inner class DoExtractAudioFrames : (TerminableLoop) -> Unit {
        override fun invoke(loop: TerminableLoop) {
            val localAudioSource = audioSource ?: return
            while (loop.isAlive && playAudio) {
                // Holding seekLock keeps each fill from overlapping a seek, pause or play made by
                // the video thread.
                seekLock.withLock {
                    val localState = videoDecoderState
                    if (localState.isInTemporalPausedMode.not() && nextFrameAvailable && localAudioSource.isDecoderRunning) {
                        audioSeekLock.withLock {
                            localAudioSource.fillAudioTrackBuffer()
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "PESDK-Video-Decoder"
        /**
         * Both values are in milliseconds and are passed to Thread.sleep as temporalWaitTime.
         */
        const val PAUSE_WAIT = 1_000L
        const val SEEK_WAIT = 30L
        private val DEBUG_FPS = false
    }

}
