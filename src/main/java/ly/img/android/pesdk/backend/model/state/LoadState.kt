package ly.img.android.pesdk.backend.model.state

import android.support.annotation.AnyThread
import android.support.annotation.WorkerThread

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * State for loading source
 *
 * Events:
 *  - [SOURCE_INFO][Event.SOURCE_INFO]
 *
 */
open class LoadState @JvmOverloads constructor(settings: LoadSettings? = null) : ImglyState() {

    /**
     * Resolved through the state handler, so the value passed to the constructor may be null and
     * is looked up from the handler instead.
     */
    private val settings: LoadSettings by stateHandlerResolve(settings)

    // Block Parallel loading when settings is not set
    private val allowReadInfo: Boolean = settings != null

    /**
     * The type of the source
     */
    var sourceType: SourceType = SourceType.UNKNOWN

    /**
     * The image source
     */
    var imageSource: ImageSource? = null
        get() = if (allowReadInfo || product == IMGLYProduct.PESDK) field else null
        protected set

    /**
     * The video source
     */
    var videoSource: VideoSource? = null
        get() = if (allowReadInfo || product == IMGLYProduct.VESDK) field else null
        protected set

    /**
     * The [ImageSize] of the source
     */
    val sourceSize: ImageSize
        get() = imageSource?.size ?: videoSource?.size ?: ImageSize.ZERO


    @ImglyEvents
    object Event {
        /**
         * Prefix shared by every event name below, giving values such as "LoadState.SOURCE_INFO".
         */
        private const val CLASS = "LoadState"

        /**
         * With this event you get the done check of the [LoadState.loadSourceInfo] method.
         */
        const val SOURCE_INFO = "${CLASS}.SOURCE_INFO"

        /**
         * This image broken or not a supported image
         */
        const val IMAGE_IS_BROKEN = "${CLASS}.IMAGE_IS_BROKEN"

        /**
         * Indicates that the [LoadState] and the whole import stage is
         * done. The user can now use this source for show and edit.
         */
        const val IS_READY = "${CLASS}.IS_READY"
    }

    private var isSourceInfoLoading = false

    enum class SourceType {
        UNKNOWN,
        BROKEN,
        IMAGE,
        VIDEO,
        MOTION_PHOTO
    }

    /**
     * Loads the source info on a worker thread, once the editor is ready.
     * When the loading is done the [SOURCE_INFO][Event.SOURCE_INFO] event will be called.
     *
     * @see Event.SOURCE_INFO
     */
    @AnyThread
    protected fun loadSourceInfo(editorShowState: EditorShowState) {
        // Only the first call after the editor is ready starts a load; the flag is reset when
        // loadSourceInfo() finishes reading a non-null source.
        if (editorShowState.isReady && !isSourceInfoLoading) {
            isSourceInfoLoading = true

            // The runnable carries the name "ImageSourcePathLoad", and SOURCE_INFO is dispatched
            // only after loadSourceInfo() has returned on the worker.
            ThreadUtils.getWorker().addTask(object : ThreadUtils.ReplaceThreadRunnable("ImageSourcePathLoad") {
                public override fun run() {
                    loadSourceInfo()
                    dispatchEvent(Event.SOURCE_INFO)
                }
            })
        }
    }

    override fun onCreate() {
        super.onCreate()

    }

    /**
     * Reads the image or video source info of [LoadSettings.source].
     * When the method is done the [IS_READY][Event.IS_READY] event will be called.
     *
     * @see Event.IS_READY
     */
    @WorkerThread
    fun loadSourceInfo() {
        settings.source?.let { sourceUri ->
            ImageSource.create(sourceUri).apply {
                if (isSupportedImage) {
                    imageSource = this
                    sourceType = SourceType.IMAGE
                }
            }

            // A source is tried as a video only when it was not accepted as a supported image, so
            // an image always wins.
            if (imageSource == null) {
                VideoSource.create(sourceUri).apply {
                    if (isSupportedVideoContainer) {
                        videoSource = this
                        sourceType = SourceType.VIDEO
                    }
                }
            }
            // With a null source this reset never runs and IS_READY is never dispatched; the type
            // becomes BROKEN without the broken event.
            isSourceInfoLoading = false
            dispatchEvent(Event.IS_READY)
            // Runs after IS_READY, so listeners of IS_READY can still see UNKNOWN until this turns
            // it into BROKEN.
            notifyIfSourceIsBrokenOrUnsupported()
        } ?: run {
            sourceType = SourceType.BROKEN
        }
    }

    private fun notifyIfSourceIsBrokenOrUnsupported() {
        // UNKNOWN here means neither the image nor the video check accepted the source.
        if (sourceType == SourceType.UNKNOWN) {
            sourceType = SourceType.BROKEN
            dispatchEvent(Event.IMAGE_IS_BROKEN)
        }
    }

    /**
     * True also for BROKEN, so this means the check has finished, not that the source can be
     * shown.
     */
    fun isSourceInfoReady() = sourceType != SourceType.UNKNOWN
}
