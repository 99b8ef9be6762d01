/*
 * Decodes the first audio track of a raw resource or a URI into 16-bit PCM chunks, and can also
 * play them through an AudioTrack while keeping a play clock in step with the audio head. The
 * MediaExtractor and the AudioTrack are built on first use through SingletonReference holders. The
 * track index, format, sample rate, channel data and mime type are read from the extractor on
 * first access and then cached. Callers call pullNextAudioChunk in a loop: it feeds compressed
 * samples into a MediaCodec and drains decoded output to a callback and, when playAsOutput is set,
 * to the track. pause, play, seekTo and release change the shared decoder, track and head-offset
 * state, while parcelling carries only the source description.
 */
package ly.img.android.pesdk.backend.decoder

import android.annotation.TargetApi
import android.content.res.Resources
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodec.BufferInfo
import android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
import android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
import android.media.MediaCodec.INFO_TRY_AGAIN_LATER
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build.VERSION_CODES.JELLY_BEAN
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.AnyThread
import android.support.annotation.RawRes
import android.support.annotation.WorkerThread
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToLong
import ly.img.android.PESDK
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference

@TargetApi(JELLY_BEAN)
@Suppress("NON_PUBLIC_PRIMARY_CONSTRUCTOR_OF_INLINE_CLASS", "EXPERIMENTAL_FEATURE_WARNING",
    "EXPOSED_VISIBILITY", "EXPOSED_PROPERTY_TYPE")
class AudioSource : Parcelable {
    /**
     * Chooses how the extractor gets its data; NONE leaves the extractor without a data source.
     */
    internal enum class SOURCE_TYPE {
        RESOURCE, URI, NONE
    }

    @RawRes internal var resourceId: Int = 0; private set
    internal var uri: Uri? = null; private set
    /**
     * Sent with the URI to setDataSource, filled from the constructor map and written to the
     * parcel.
     */
    internal var headers: MutableMap<String, String> = mutableMapOf(); private set
    internal lateinit var sourceType: SOURCE_TYPE; private set

    /** Flag if audio should additional output by all media passes */
    var playAsOutput = false
        set(value) {
            // Changing the flag while the track plays stops and flushes it and resets the head
            // offset to -1, so the next written chunk sets a new offset.
            if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop()
                audioTrack.flush()
                playbackHeadOffsetInUs.set(-1L)
            }
            field = value
        }

    private var infoBuffer: BufferInfo = BufferInfo()

    /**
     * inputAvailable turns false once end of stream has been queued; outputAvailable turns false
     * once the end-of-stream chunk has been drained.
     */
    private var inputAvailable = true
    private var outputAvailable = true

    private var currentDecoder: MediaCodec? = null
    private var decoderInputBuffers: InputBufferCompat? = null
    private var decoderOutputBuffers: OutputBufferCompat? = null

    /**
     * For a resource, the extractor reads the raw resource's descriptor at its start offset and
     * length, and the descriptor is closed right after setDataSource returns.
     */
    private val extractorReference = SingletonReference<MediaExtractor> {
        MediaExtractor().also { extractor ->
            when (sourceType) {
                SOURCE_TYPE.RESOURCE -> {
                    val fileDescriptor = resources.openRawResourceFd(resourceId)
                    extractor.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
                    fileDescriptor.close()
                }
                SOURCE_TYPE.URI -> extractor.setDataSource(uri.toString(), headers)
                SOURCE_TYPE.NONE -> {
                }
            }
        }
    }
    val extractor: MediaExtractor by extractorReference

    /**
     * -1 means not read yet; the first access takes the rate from audioFormat, or 44100 when the
     * format has no rate.
     */
    var sampleRate: Int = -1
        get() {
            if (field == -1) {
                field = if (audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            }
            return field
        }

    /**
     * Uses the format's channel mask when present, else builds one from channelCount; for example,
     * 3 channels give stereo plus front center, and counts outside 1 to 8 give
     * CHANNEL_OUT_DEFAULT.
     */
    var channelMode: Int = -1
        get() {
            if (field == -1) {
                @Suppress("DEPRECATION")
                field = when {
                    audioFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK) -> {
                        audioFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK)
                    }
                    else -> when (channelCount) {
                        1 -> AudioFormat.CHANNEL_OUT_MONO
                        2 -> AudioFormat.CHANNEL_OUT_STEREO
                        3 -> AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        4 -> AudioFormat.CHANNEL_OUT_QUAD
                        5 -> AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER or AudioFormat.CHANNEL_OUT_BACK_CENTER
                        6 -> AudioFormat.CHANNEL_OUT_5POINT1
                        7 -> CHANNEL_OUT_5POINT1_SIDE
                        8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
                        else -> AudioFormat.CHANNEL_OUT_DEFAULT
                    }
                }
            }
            return field
        }

    var channelCount: Int = -1
        get() {
            if (field == -1) {
                // Falls back to one channel when the format has no count.
                field = if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
            }
            return field
        }

    private var bitRate: Int = -1
        @WorkerThread
        get() {
            if (field == -1) {
                field = audioFormat.getInteger(MediaFormat.KEY_BIT_RATE)
            }
            return field
        }

    /**
     * findFirstAudioTrack returns -2 when there is no audio track; the getter only searches again
     * on -1, so that result is cached too, and hasAudio tests for an index of 0 or more.
     */
    var audioTrackIndex: Int = -1; private set
        get() {
            if (field == -1) {
                field = findFirstAudioTrack(extractor)
            }
            return field
        }

    /**
     * A fresh MediaFormat has no mime key, so the first access loads the track format, which needs
     * the extractor and audioTrackIndex.
     */
    var audioFormat: MediaFormat = MediaFormat()
        @WorkerThread
        get() {
            if (!field.containsKey(MediaFormat.KEY_MIME)) {
                field = extractor.getTrackFormat(audioTrackIndex)
            }
            return field
        }

    /**
     * An empty string means the mime type has not been read yet; the !! throws if the format has
     * no mime entry.
     */
    private var mimeType: String = ""
        get() {
            if (field.isEmpty()) {
                field = audioFormat.getString(MediaFormat.KEY_MIME)!!
            }
            return field
        }

    /**
     * The track takes 16-bit PCM in stream mode, with the minimum buffer size for the current rate
     * and channel mask; the first lambda releases it.
     */
    private val audioTrackReferance = SingletonReference<AudioTrack>({ it.release() }, {
        @Suppress("DEPRECATION")
        AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            channelMode,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioTrack.getMinBufferSize(sampleRate, channelMode, AudioFormat.ENCODING_PCM_16BIT),
            AudioTrack.MODE_STREAM
        )
    })
    private val audioTrack: AudioTrack
        get() = audioTrackReferance.value
    @Volatile var playStartTimeInNanoseconds: Long = 0
    /**
     * Nanoseconds since playStartTimeInNanoseconds, or 0 when audio is not played as output.
     */
    val playTimeInNanoseconds: Long
        get() = if (playAsOutput) System.nanoTime() - playStartTimeInNanoseconds else 0L

    /**
     * Presentation time in microseconds of the first chunk written since the last reset; -1 means
     * none has been written yet.
     */
    private val playbackHeadOffsetInUs = AtomicLong(-1L)

    /**
     * Lets only one sync thread be pending at a time; syncNanoTime clears it when done.
     */
    internal val isWhileSynchronizing = AtomicBoolean(false)

    // Realigns the playback start time with the current audio head position
    private val syncNanoTime = Runnable {
        // getHeadPos is in microseconds, so times 1000 gives nanoseconds; with a head at 2,000,000
        // µs the start becomes now minus 2,000,000,000 ns, which makes playTimeInNanoseconds equal
        // to the head position.
        playStartTimeInNanoseconds = System.nanoTime() - getHeadPos() * 1000
        isWhileSynchronizing.set(false)
    }
    private val isStoppedAtomic = AtomicBoolean(false)

    val isDecoderRunning: Boolean
        get() = !isStoppedAtomic.get()

    fun selectAudioTrack() = extractor.selectTrack(audioTrackIndex)

    fun getAudioFormatFor(container: Int) = this.audioFormat

    /**
     * With a live track, output playback and a running decoder, the offset plus the frames played,
     * turned into microseconds, gives the position; for example, an offset of 1,000,000 plus
     * 22,050 frames at 44,100 Hz gives 1,500,000. Otherwise, or when the track throws, the
     * extractor's sample time is used, or -1 when no extractor exists.
     */
    internal fun getHeadPos(): Long {
        return if (audioTrackReferance.exists() && playAsOutput && isDecoderRunning) {
            try {
                val base = playbackHeadOffsetInUs.get().butMin(0)
                base + (audioTrack.playbackHeadPosition * 1E6 / audioTrack.sampleRate).roundToLong()
            } catch (exception: Exception) {
                extractorReference.ifExists?.sampleTime ?: -1L
            }
        } else extractorReference.ifExists?.sampleTime ?: -1L
    }

    fun fillAudioTrackBuffer() {
        val playTimeInNanoseconds = playTimeInNanoseconds

        // A positive value means the audio head is ahead of the play clock.
        val audioVideoDelayInNano = getHeadPos() * 1000 - playTimeInNanoseconds

        // The threshold of 30,000,000 ns is 30 ms; beyond it a background thread realigns the
        // start time, and compareAndSet stops a second thread from starting while one is pending.
        if (abs(audioVideoDelayInNano) > 30000000L) {
            if(isWhileSynchronizing.compareAndSet(false, true)) {
                Thread(syncNanoTime).start()
            }
        }

        // The callback drops the data here; with playAsOutput the chunk still reaches the track
        // inside drainOutput.
        pullNextAudioChunk { _, _ -> }
    }

    // Call this method in a loop to decode the next audio chunk
    @Throws(IOException::class)
    fun pullNextAudioChunk(onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean {
        // Returns true while paused or released, so a calling loop keeps waiting instead of
        // treating the pause as the end.
        if (!isDecoderRunning) return true

        // The first call, or the first call after release, builds and starts a decoder.
        val decoder: MediaCodec = currentDecoder ?: initDecoder()

        // Output is drained after the input has ended, up to the end of stream. Once the output
        // has ended, every call returns false until seekTo or initDecoder sets both back to true.
        if (inputAvailable) {
            inputAvailable = queueInput(decoder)
        }
        if (outputAvailable) {
            outputAvailable = drainOutput(decoder, onFrameReached)
            return outputAvailable
        }

        return false
    }

    /**
     * Returns false only after handling a chunk flagged end of stream, or when the wrapper yields
     * no buffer; timeouts and buffer or format changes return true so the caller polls again.
     */
    private inline fun drainOutput(decoder: MediaCodec,
                            onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean {
        val outputBufIndex = decoder.dequeueOutputBuffer(infoBuffer, DECODER_TIMEOUT)

        when (outputBufIndex) {
            INFO_TRY_AGAIN_LATER -> "dequeueOutputBuffer timed out!".also {
                Log.d("AUDIO DECODER", it)
            }
            INFO_OUTPUT_BUFFERS_CHANGED -> "INFO_OUTPUT_BUFFERS_CHANGED".also {
                Log.d("AUDIO DECODER", it)
                // The codec reported new output buffers, so the wrapper is rebuilt to match them.
                decoderOutputBuffers = OutputBufferCompat(decoder)
            }
            INFO_OUTPUT_FORMAT_CHANGED -> {
                // The track's rate follows the sample rate of the decoder's new output format.
                if (playAsOutput) audioTrack.setPlaybackRate(
                    decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            }
            else -> {
                if (outputBufIndex >= 0) {
                    decoderOutputBuffers?.get(outputBufIndex)?.also { outBuffer ->
                        // Chunk to Byte array
                        val chunk = ByteArray(infoBuffer.size)
                        // Copies infoBuffer.size bytes from the buffer's current position, so the
                        // chunk stays valid after the buffer is released.
                        outBuffer.get(chunk) // Read the buffer all at once

                        outBuffer.clear()   // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN
                        if (playAsOutput) {
                            var needTimeResynchronisation = false
                            // The first chunk after a stop or pause starts playback, and the clock
                            // is reset once that chunk is written.
                            if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.play()
                                needTimeResynchronisation = true
                            }

                            // Only the first chunk since a reset sets the offset; later chunks
                            // leave it alone.
                            playbackHeadOffsetInUs.compareAndSet(-1L, infoBuffer.presentationTimeUs)
                            // Stream Data to AudioTrack
                            audioTrack.write(chunk, infoBuffer.offset, infoBuffer.size)

                            if (needTimeResynchronisation) {
                                playStartTimeInNanoseconds = System.nanoTime()
                            }
                        }

                        // The buffer goes back to the codec before the callback, which then works
                        // on the copied chunk.
                        decoder.releaseOutputBuffer(outputBufIndex, false)

                        // Pass the decoded chunk to the callback
                        onFrameReached(infoBuffer, chunk)

                        // All decoded frames have been rendered, we can stop playing now
                        if (infoBuffer.flags and BUFFER_FLAG_END_OF_STREAM != 0) {
                            return false
                        }
                    } ?: return false
                }
            }
        }
        return true
    }

    /**
     * Returns false once end of stream has been queued or no input buffer is wrapped; when no
     * buffer frees up within the timeout it returns true so the call is retried.
     */
    private inline fun queueInput(decoder: MediaCodec): Boolean {
        val inputBufIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT)
        if (inputBufIndex >= 0) {
            val inputBuffer: ByteBuffer = decoderInputBuffers?.get(inputBufIndex) ?: return false
            // A negative size means the extractor has no more samples in the selected track.
            val chunkSize = extractor.readSampleData(inputBuffer, 0)

            if (chunkSize >= 0) {
                val timeInMicroseconds = extractor.sampleTime
                // The extractor's sample time becomes the presentation time that later shows up in
                // infoBuffer.presentationTimeUs.
                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, timeInMicroseconds, 0)
                extractor.advance()
            } else {
                // An empty buffer with the end-of-stream flag tells the decoder that input has
                // ended.
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, BUFFER_FLAG_END_OF_STREAM)
                return false
            }

        } else {
            return true
        }
        return true
    }

    private fun initDecoder(): MediaCodec {
        // Release old decoder if playback was playing
        currentDecoder?.also { decoder ->
            if (isDecoderRunning)
                // A paused decoder was already stopped by pause, so it is only released.
                decoder.stop()
            decoder.release()
        }
        extractor.selectTrack(audioTrackIndex)
        // Each read of the decoder property creates a new configured codec.
        val decoder = this.decoder
        decoder.start()
        decoderInputBuffers = InputBufferCompat(decoder)
        decoderOutputBuffers = OutputBufferCompat(decoder)
        currentDecoder = decoder

        // A new decoder starts with both input and output open.
        inputAvailable = true
        outputAvailable = true

        return decoder
    }

    /**
     * Builds a decoder for the cached mime type, configured from audioFormat with no surface,
     * crypto or flags.
     */
    @get:WorkerThread
    val decoder: MediaCodec
        get() {
            val decoder = MediaCodec.createDecoderByType(mimeType)
            decoder.configure(this.audioFormat, null, null, 0)
            return decoder
        }


    fun pause() {
        // compareAndSet makes a second pause do nothing; flushing drops queued audio, and the
        // offset reset lets the next chunk set it again.
        if (isStoppedAtomic.compareAndSet(false, true)) {
            audioTrackReferance.ifExists?.also { audioTrack ->
                audioTrack.pause()
                audioTrack.flush()
                playbackHeadOffsetInUs.set(-1L)
            }
            currentDecoder?.stop()
        }
    }

    fun play() {
        // Only acts when paused; a track that was never created stays absent until a chunk is
        // played.
        if (isStoppedAtomic.compareAndSet(true, false)) {
            audioTrackReferance.ifExists?.play()
            // pause stopped the codec, which has to be configured again before it starts.
            currentDecoder?.configure(audioFormat, null, null, 0)
            currentDecoder?.start()
        }
    }

    /**
     * The default mode seeks to the previous sync sample, so decoding can resume somewhat before
     * timeUS.
     */
    fun seekTo(timeUS: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        extractor.seekTo(timeUS, mode)
        if (playAsOutput) {
            // A track that was playing before the seek restarts at once with a fresh play clock.
            val audioTrackPlaying = audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
            audioTrack.stop()
            audioTrack.flush()
            playbackHeadOffsetInUs.set(-1L)
            audioTrack.reloadStaticData()
            if (audioTrackPlaying) {
                audioTrack.play()
                playStartTimeInNanoseconds = System.nanoTime()
            }
        }
        // Flushing the codec drops samples from before the seek, and reopening both flags lets
        // pullNextAudioChunk feed and drain again.
        currentDecoder?.flush()
        inputAvailable = true
        outputAvailable = true
    }


    fun release() {
        // Takes the track out of its holder, then stops and releases it.
        audioTrackReferance.destroy()?.also { track ->
            track.stop()
            track.release()
        }
        extractorReference.destroy { it.release() }

        currentDecoder?.also { decoder ->
            if (isStoppedAtomic.compareAndSet(false, true)) {
                decoder.stop()
            }
            decoder.release()
        }
        currentDecoder = null
    }

    private constructor(@RawRes resourceId: Int) {
        // A resource id of 0 gives a source of type NONE.
        this.sourceType = if (resourceId == 0) SOURCE_TYPE.NONE else SOURCE_TYPE.RESOURCE
        this.resourceId = resourceId
    }

    private constructor(uri: Uri, headers: Map<String, String>? = null) {
        this.sourceType = SOURCE_TYPE.URI
        this.uri = uri
        headers?.also { headers -> this.headers.putAll(headers) }
    }

    /**
     * Reads fields in the same order writeToParcel writes them: type ordinal, resource id, uri,
     * header count, then key and value pairs.
     */
    protected constructor(parcel: Parcel) {
        this.sourceType = SOURCE_TYPE.values()[parcel.readInt()]
        this.resourceId = parcel.readInt()
        this.uri = parcel.readParcelable(Uri::class.java.classLoader)
        val size = parcel.readInt()
        for (i in 0 until size) {
            headers[parcel.readString()!!] = parcel.readString()!!
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(sourceType.ordinal)
        dest.writeInt(resourceId)
        dest.writeParcelable(uri, flags)
        dest.writeInt(headers.size)
        for ((key, value) in headers) {
            dest.writeString(key)
            dest.writeString(value)
        }
    }

    override fun describeContents() = 0

    fun hasAudio() = audioTrackIndex >= 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as AudioSource

        // Equality and hashCode both use only resourceId and uri.
        if (resourceId != that.resourceId) return false
        return if (uri != null) uri == that.uri else that.uri == null
    }

    override fun hashCode(): Int {
        var result = resourceId
        result = 31 * result + if (uri != null) uri!!.hashCode() else 0
        return result
    }

    @AnyThread
    fun hasResourceId() = sourceType == SOURCE_TYPE.RESOURCE


    @TargetApi(JELLY_BEAN_MR2)
    internal fun findFirstAudioTrack(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("audio/")) {
                return index
            }
        }
        return -2
    }

    companion object {
        /**
         * MediaCodec dequeue timeouts are in microseconds, so this waits up to 1 ms.
         */
        private const val DECODER_TIMEOUT = 1000L
        private const val CHANNEL_OUT_5POINT1_SIDE = 6204

        @JvmField
        val CREATOR: Parcelable.Creator<AudioSource?> = object : Parcelable.Creator<AudioSource?> {
            override fun createFromParcel(source: Parcel) = AudioSource(source)
            override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
        }

        internal val resources: Resources get() = PESDK.getAppResource()

        @JvmStatic
        @AnyThread
        fun create(videoSource: VideoSource): AudioSource {
            // A video with a resource id gives a resource source; otherwise its uri is used,
            // without headers.
            return if (videoSource.hasResourceId()) AudioSource(videoSource.resourceId)
            else AudioSource(uri = videoSource.uri!!)
        }

        @JvmStatic
        @AnyThread
        fun create(file: File) = AudioSource(Uri.fromFile(file))

        @JvmStatic
        @AnyThread
        fun create(@RawRes resourceId: Int) = AudioSource(resourceId)

        @JvmOverloads
        @JvmStatic
        @AnyThread
        fun create(uri: Uri, headers: Map<String, String>? = null) = AudioSource(uri, headers)

    }
}
