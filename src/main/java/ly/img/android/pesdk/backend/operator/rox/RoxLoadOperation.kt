/*
 * Loads the editor's source (an image, a video, or a broken-file placeholder) into a tiled GL
 * source texture and copies the requested region into a frame buffer texture on each render pass.
 * glSetup must run first: it creates the tile texture, the shared preview texture and uploads the
 * source. Until then, each protected editor and video hook does nothing except mark dirty where it
 * says so. During export, onVideoExportRequestNextFrame sets a flag that the next doOperation
 * consumes by waiting for one more decoded frame.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import android.support.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin

open class RoxLoadOperation : RoxGlOperation() {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
    private val saveSettings: SaveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }
    private lateinit var sourceTileTexture: GlSourceTileTexture

    private val requestedTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture() }

    override val estimatedMemoryConsumptionFactor: Float = 1f

    // Set when the export requests the next video frame; consumed by the next doOperation call.
    private val waitForNextVideoFrame = AtomicBoolean(false)

    override fun glSetup() {
        sourceTileTexture = GlSourceTileTexture()
        // Outside export, any update of the tile texture marks this operation dirty so the frame
        // is rendered again. In export mode, frames advance only through explicit next-frame
        // requests.
        sourceTileTexture.setOnUpdate {
            if (!saveSettings.isInExportMode) {
                flagAsDirty()
            }
        }
        sourceTileTexture.setVideoAndAudioFrame(videoState.presentationTimeInNanoseconds, videoState.isPlaying)

        // Stored in the companion, so every instance shares one preview texture. It is 72 density
        // units square, so a density of 2.0 gives 144 x 144 pixels, with linear filtering.
        previewTexture = GlFrameBufferTexture(
            (72 * uiDensity).roundToInt(),
            (72 * uiDensity).roundToInt()
        ).also { it.setBehave(GLES20.GL_LINEAR) }

        // This is set before the source is uploaded, so an export decodes frame by frame, starting
        // from the current presentation time.
        if (saveSettings.isInExportMode) {
            sourceTileTexture.startFrameByFrameMode(videoState.presentationTimeInNanoseconds)
        }
        uploadImageToTexture()
    }

    override fun doOperation(requested: Requested): GlTexture? {
        if (!requested.isPreviewMode) {
            // A full-quality pass uploads the source again if the tile texture has none; preview
            // passes skip this reload.
            if (!sourceTileTexture.hasSource()) uploadImageToTexture()
        }

        // compareAndSet clears the flag as it reads it, so one request waits for exactly one frame
        // even if several passes run.
        if (waitForNextVideoFrame.compareAndSet(true, false)) {
            videoState.hasNextFrame = sourceTileTexture.waitForNextFrame()
        }

        // Copies the tile texture's current time back into the video state after any wait, so
        // observers see the frame actually rendered.
        videoState.presentationTimeInNanoseconds = sourceTileTexture.presentationTimeInNanoseconds

        requestedTexture.changeSize(requested.width, requested.height)
        sourceTileTexture.loadBufferedTexture(requested.region, requestedTexture, !requested.isPreviewMode)

        if (requested.isPreviewMode) {
            // Shrinks the region to a square of its shorter side, so a 400 x 300 region becomes
            // 300 x 300. The pooled MultiRect is recycled once the copy is done.
            val squaredRegion = MultiRect.obtain(requested.region).also {
                val smallSideLength = Math.min(it.width, it.height)
                it.setSize(smallSideLength, smallSideLength, null)
            }

            sourceTileTexture.loadBufferedTexture(squaredRegion, previewTexture!!, false)
            squaredRegion.recycle()
        }

        // Video sources set canCache to false, so every pass flags another one and playback keeps
        // rendering.
        if (!canCache) {
            flagAsDirty()
        }

        return requestedTexture
    }

    protected fun editorPause() {
        if (this::sourceTileTexture.isInitialized) {
            if (!saveSettings.isInExportMode) {
                sourceTileTexture.stopVideoAndAudioDecoding()
            }
        }
    }

    protected fun editorResume() {
        if (this::sourceTileTexture.isInitialized) {
            if (!saveSettings.isInExportMode) {
                sourceTileTexture.setVideoAndAudioFrame(videoState.presentationTimeInNanoseconds, videoState.isPlaying)
            }
        }
    }

    @WorkerThread
    protected fun uploadImageToTexture() {
        if (this::sourceTileTexture.isInitialized) {
            // Broken sources show a bundled placeholder image. Video is cacheable never, and any
            // other type is treated as a cacheable image.
            when (loadState.sourceType) {
                LoadState.SourceType.BROKEN -> {
                    sourceTileTexture.setSource(ImageSource.create(R.drawable.imgly_broken_or_missing_file))
                }

                LoadState.SourceType.VIDEO -> {
                    sourceTileTexture.setSource(VideoSource.create(loadSettings.source!!))
                    canCache = false
                }

                else -> {
                    sourceTileTexture.setSource(ImageSource.create(loadSettings.source))
                    canCache = true
                }
            }
        }
    }

    @WorkerThread
    protected fun onVideoSeek() {
        val seekTimeInNanoseconds = videoState.seekTimeInNanoseconds
        // A seek time of -1 means that no seek is pending.
        if (seekTimeInNanoseconds > -1) {
            if (this::sourceTileTexture.isInitialized) {
                // Only clear the request if no newer seek time was set in the meantime
                if (seekTimeInNanoseconds == videoState.seekTimeInNanoseconds) videoState.seekTimeInNanoseconds = -1
                // The seek uses the value read at the start, even if a newer request arrived and
                // was left pending.
                sourceTileTexture.seekTo(seekTimeInNanoseconds)
            }
        }
    }

    @WorkerThread
    protected fun onVideoSeekStart() {
        if (this::sourceTileTexture.isInitialized) { sourceTileTexture.seekStart() }
    }

    @WorkerThread
    protected fun onVideoSeekStop() {
        if (this::sourceTileTexture.isInitialized) { sourceTileTexture.seekStop() }
    }

    @WorkerThread
    protected fun onVideoStart() {
        if (this::sourceTileTexture.isInitialized) { sourceTileTexture.startVideo() }
    }

    @WorkerThread
    protected fun onVideoStop() {
        if (this::sourceTileTexture.isInitialized) { sourceTileTexture.stopVideo() }
    }

    @WorkerThread
    protected fun onVideoSeekStop(trimSettings: TrimSettings) {
        if (this::sourceTileTexture.isInitialized) {
            sourceTileTexture.setTimeRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
        }
    }

    @WorkerThread
    protected fun onVideoExportStarts(trimSettings: TrimSettings) {
        if (this::sourceTileTexture.isInitialized) {
            sourceTileTexture.startFrameByFrameMode(trimSettings.startTimeInNanoseconds.butMin(0L))
        }

        // Marks the operation dirty even without a tile texture, so the first export frame gets
        // rendered.
        flagAsDirty()
    }

    protected fun onVideoExportRequestNextFrame() {
        // The flag is set before flagging dirty, so the pass that follows sees it.
        waitForNextVideoFrame.set(true)
        flagAsDirty()
    }

    companion object {
        /**
         * This stays null until some instance runs glSetup; the preview branch of doOperation
         * relies on it being set.
         */
        var previewTexture: GlFrameBufferTexture? = null
    }
}
