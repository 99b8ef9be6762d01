/*
 * Opens a video from a raw resource or a uri, finds its first video track and decodes it with
 * MediaCodec into a Surface, one sample per queueInput call. The extractor is built lazily through
 * a SingletonReference that also selects the track, and the track format is cached after its first
 * read. A caller runs initDecoder and then queueInput repeatedly. seekTo flushes the decoder and
 * resets the input and output flags. swapBrokenDecoder makes the next initDecoder pick a different
 * codec. release frees the decoder first and then the extractor.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.support.annotation.RawRes
import android.view.Surface
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.utils.SingletonReference

/** A video container read with MediaExtractor, decoded by MediaCodec into a Surface. */
class VideoSource private constructor(@RawRes val resourceId: Int, val uri: Uri?) {

    /**
     * Built on first access. A resource is opened by file descriptor with its offset and length,
     * anything else by the uri string. The track search is skipped once an index was found, and a
     * track is selected only when one exists.
     */
    private val extractorReference = SingletonReference<MediaExtractor> {
        MediaExtractor().also { extractor ->
            if (hasResourceId()) {
                PESDK.getAppResource().openRawResourceFd(resourceId).use {
                    extractor.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            } else {
                extractor.setDataSource(uri.toString())
            }
            if (videoTrackIndex < 0) videoTrackIndex = findFirstVideoTrack(extractor)
            if (videoTrackIndex >= 0) extractor.selectTrack(videoTrackIndex)
        }
    }
    private val extractor: MediaExtractor by extractorReference

    /**
     * Stays -1 until a video track is found. The extractor lambda can read it because that lambda
     * only runs on first access, after construction.
     */
    private var videoTrackIndex = -1
    private var videoFormat: MediaFormat? = null

    /** True when the container can be read and holds a video track. */
    val isSupportedVideoContainer: Boolean by lazy {
        // Reading extractor forces its creation, so a setDataSource failure gives false instead of
        // throwing.
        try {
            extractor
            videoTrackIndex >= 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Width, height and rotation come from the track format; ZERO is returned when any of these
     * reads throws.
     */
    val size: ImageSize by lazy {
        try {
            ImageSize(
                getVideoFormat().getInteger(MediaFormat.KEY_WIDTH),
                getVideoFormat().getInteger(MediaFormat.KEY_HEIGHT),
                getRotation()
            )
        } catch (ex: Exception) {
            ImageSize.ZERO
        }
    }
    val width get() = size.width
    val height get() = size.height

    /**
     * Falls back to DEFAULT_FRAME_RATE, 30, when the format has no frame rate key.
     */
    val frameRate: Int
        get() = getVideoFormat().let { if (it.containsKey(MediaFormat.KEY_FRAME_RATE)) it.getInteger(MediaFormat.KEY_FRAME_RATE) else DEFAULT_FRAME_RATE }

    val durationInMicroseconds: Long
        get() = getVideoFormat().getLong(MediaFormat.KEY_DURATION)

    fun getVideoFormat(): MediaFormat = videoFormat ?: extractor.getTrackFormat(videoTrackIndex).also { videoFormat = it }

    /**
     * Reads the "rotation-degrees" key, giving 0 when it is absent.
     */
    fun getRotation(): Int = getVideoFormat().let { if (it.containsKey(KEY_ROTATION)) it.getInteger(KEY_ROTATION) else 0 }

    fun hasResourceId() = resourceId != 0

    // Decoding into a surface
    private var outputSurface: Surface? = null
    val surface: Surface? get() = outputSurface

    fun setSurface(surface: Surface) {
        outputSurface = surface
    }

    var currentDecoder: MediaCodec? = null
        private set
    private var inputBuffers: InputBufferCompat? = null
    val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Volatile, so other threads see changes; initDecoder and seekTo set both back to true.
     */
    @Volatile var inputAvailable = true
    @Volatile var outputAvailable = true
    var lastFramePresentationTimeInMicroseconds = 0L

    // No sample was queued since the decoder started or the last seek, so the extractor may still jump ahead.
    private var isInputFresh = true
    private val brokenCodecNames = mutableSetOf<String>()

    @Volatile
    var isDecoderRunning = true
        private set

    fun initDecoder(surface: Surface): MediaCodec {
        // Releases any previous decoder first, so only one codec is alive at a time.
        releaseDecoder()
        val format = getVideoFormat()
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        // With no codec excluded, the platform picks one by mime type. Otherwise the first decoder
        // in REGULAR_CODECS that is not excluded and lists the mime (case-insensitively) is
        // created by name. first throws when no such codec remains.
        val decoder = if (brokenCodecNames.isEmpty()) MediaCodec.createDecoderByType(mime) else {
            MediaCodec.createByCodecName(MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.first { info ->
                !info.isEncoder && info.name !in brokenCodecNames && info.supportedTypes.any { it.equals(mime, true) }
            }.name)
        }
        decoder.configure(format, surface, null, 0)
        decoder.start()
        inputBuffers = InputBufferCompat(decoder)
        currentDecoder = decoder
        inputAvailable = true
        outputAvailable = true
        // Lets the first queueInput after start jump ahead to its minTimeUs.
        isInputFresh = true
        return decoder
    }

    /**
     * Queues the next sample into the decoder. A fresh decoder first jumps to the sync sample before
     * [minTimeUs], so frames that would be dropped are not decoded.
     * @return 1 when a sample was queued, -1 when no input buffer was free, 0 when the end of stream was queued.
     */
    fun queueInput(decoder: MediaCodec, minTimeUs: Long): Int {
        // Waits at most TIMEOUT_US, 1 ms, for a free input buffer.
        val index = decoder.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return -1
        // Only the first sample after a start or seek may jump. Example: with sync samples at 0
        // and 2,000,000 us, the extractor at 0 and minTimeUs 2,500,000, it seeks to 2,000,000, so
        // the first two seconds are never decoded.
        if (isInputFresh && minTimeUs > extractor.sampleTime) {
            extractor.seekTo(minTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        }
        isInputFresh = false
        // readSampleData returns a negative size when no sample is left, which queues end of
        // stream.
        val size = extractor.readSampleData(inputBuffers!![index]!!, 0)
        return if (size < 0) {
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            0
        } else {
            // The sample time is read before advance, so it belongs to the data just queued.
            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
            extractor.advance()
            1
        }
    }

    fun seekTo(timeUs: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        extractor.seekTo(timeUs, mode)
        // Flushing drops frames queued before the seek, and isInputFresh lets the next queueInput
        // jump further ahead.
        currentDecoder?.flush()
        inputAvailable = true
        outputAvailable = true
        isInputFresh = true
    }

    fun pause() {
        // Only flips the flag; the decoder keeps its state.
        isDecoderRunning = false
    }

    fun play() {
        isDecoderRunning = true
    }

    /** Excludes the current codec, which crashed, so the next [initDecoder] takes the next one. */
    fun swapBrokenDecoder() {
        // The name stays excluded for every later initDecoder of this source.
        currentDecoder?.also { brokenCodecNames.add(it.name) }
        releaseDecoder()
    }

    fun release() {
        releaseDecoder()
        extractorReference.destroy { it.release() }
    }

    private fun releaseDecoder() {
        currentDecoder?.also {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
                // A crashed codec can not be stopped, but still released.
            }
            it.release()
        }
        currentDecoder = null
    }

    /**
     * Finds the first track whose mime starts with "video/", or -1 when there is none; a track
     * without a mime never matches.
     */
    private fun findFirstVideoTrack(extractor: MediaExtractor): Int = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
    } ?: -1

    companion object {
        private const val TIMEOUT_US = 1000L
        private const val DEFAULT_FRAME_RATE = 30
        private const val KEY_ROTATION = "rotation-degrees"

        @JvmStatic
        fun create(uri: Uri) = VideoSource(0, uri)

        @JvmStatic
        fun create(@RawRes resourceId: Int) = VideoSource(resourceId, null)
    }
}
