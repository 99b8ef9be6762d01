package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.support.annotation.AnyThread
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxCropMaskOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation
import ly.img.android.pesdk.backend.views.GlGround
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

/**
 * What the preview shows and how: the stage (the preview on screen), the transformation from
 * image pixels to stage pixels, the canvas modes, the UI overlays and the preview life cycle.
 */
open class EditorShowState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorShowState"
        /** The editor preview exists, so the source can be loaded. */
        const val IS_READY = "$CLASS.IS_READY"
        const val PAUSE = "$CLASS.PAUSE"
        const val RESUME = "$CLASS.RESUME"
        const val SHUTDOWN = "$CLASS.SHUTDOWN"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val PREVIEW_RENDERED = "$CLASS.PREVIEW_RENDERED"
        /** The stage changed; an image that is not zoomed in is fitted to it again. */
        const val STAGE_OVERLAP = "$CLASS.STAGE_OVERLAP"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val UI_OVERLAY_INVALID = "$CLASS.UI_OVERLAY_INVALID"
        const val LAYER_TOUCH_START = "$CLASS.LAYER_TOUCH_START"
        const val LAYER_TOUCH_END = "$CLASS.LAYER_TOUCH_END"
        const val LAYER_DOUBLE_TAPPED = "$CLASS.LAYER_DOUBLE_TAPPED"
        const val CANCELED_LAYER_EVENT = "$CLASS.CANCELED_LAYER_EVENT"
    }

    private val loadState by stateHandlerResolve<LoadState>()
    private val transformSettings by stateHandlerResolve<TransformSettings>()

    var isReady = false
        private set

    /** The preview view on screen, through which an export runs. */
    @Volatile
    var currentPreviewDisplay: GlGround? = null

    /**
     * The canvas modes, a sum of: 1 pan, 2 zoom, 4 click, 8 double tap, 16 show the uncropped
     * image, 32 leave out the layers relative to the crop.
     */
    @Volatile
    var canvasMode = 1 or 2 or 4 or 8

    /** The preview chain: load the source, combine it with the layers, mask the crop, draw it on the screen. */
    val roxOperationClasses: Array<Class<out RoxOperation>> = arrayOf(
        RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxCropMaskOperation::class.java,
        RoxScreenOperation::class.java
    )

    /**
     * Its iterators are snapshots, so drawers can be added or removed from other threads while the
     * overlay is drawn.
     */
    val uiOverlayDrawers = CopyOnWriteArrayList<UIOverlayDrawer>()

    private val previewRect = Rect()
    /**
     * Lives as long as this state. Every access locks on this matrix, and readers get pooled
     * copies.
     */
    private val transformation = Transformation.permanent()
    /**
     * False until a transformation is set or fitted; until then scale reports 1.
     */
    private var hasTransformation = false
    /**
     * A single shared rect that every read of imageRectF rewrites and returns. Callers must not
     * recycle or keep it.
     */
    private val imageRectCache = MultiRect.permanent()

    val stageWidth: Int
        get() = previewRect.width()

    val stageHeight: Int
        get() = previewRect.height()

    /** The source in image pixels, null until the source size is known. */
    val imageRect: Rect?
        get() = loadState.sourceSize.let { if (it.isZero) null else Rect(0, 0, it.width, it.height) }

    val imageRectF: MultiRect
        get() = loadState.sourceSize.let {
            // The rect is filled under its lock, but the same object is returned, not a copy.
            synchronized(imageRectCache) { imageRectCache.also { rect -> rect.set(0f, 0f, it.width.toFloat(), it.height.toFloat()) } }
        }

    override fun onCreate() {
        super.onCreate()
        // On new source info, the layers first get the image size, then the image is refitted and
        // rendered again.
        loadState.addCallback { event ->
            if (event == LoadState.Event.SOURCE_INFO) {
                // Skipped while the source size is still zero.
                imageRect?.let { rect -> getStateModel(LayerListSettings::class.java).layerSettingsList.forEach { it.layer.setImageRect(rect) } }
                fitImageToStage(true)
                callPreviewDirty()
            }
        }
    }

    /**
     * Sets the preview position on screen and its size, the stage.
     */
    fun setPreviewSize(x: Int, y: Int, width: Int, height: Int) {
        previewRect.set(x, y, x + width, y + height)
        // The stage size changed; receivers refit the image.
        dispatchEvent(Event.STAGE_OVERLAP)
    }

    /**
     * True if any bit of mode is set, e.g. hasCanvasMode(1 or 16) holds with pan alone.
     */
    fun hasCanvasMode(mode: Int) = canvasMode and mode != 0

    /**
     * True if the export keeps transparency, so the preview shows it.
     */
    fun imageHasTransparencySupport() =
        getStateModel(SaveSettings::class.java).determinedExportFormat() == SaveSettings.FORMAT.PNG

    /** The part of the stage that is not covered, in stage pixels. */
    fun getVisibleStage(rect: MultiRect): MultiRect {
        // Starts at the origin, not at the preview's x and y.
        rect.set(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
        return rect
    }

    /** The crop region in image pixels. */
    fun getCropRegion(rect: MultiRect): MultiRect = transformSettings.getCropRect(rect)

    /**
     * The visible part of the crop in stage pixels, with image pixels mapped by [transformation].
     */
    fun getVisibleImageRegion(transformation: Transformation, rect: MultiRect): MultiRect {
        // The crop is mapped into stage pixels, then cut to the stage. Without overlap,
        // RectF.intersect leaves the mapped crop unchanged.
        transformSettings.getCropRect(rect).mapRectWith(transformation)
        val stage = getVisibleStage(MultiRect.obtain())
        rect.intersect(stage)
        stage.recycle()
        return rect
    }

    /** Maps image pixels to view pixels. Recycle it after use. */
    fun obtainWorldTransformation(): Transformation = synchronized(transformation) {
        // The copy is taken under the lock, so the caller can use it while the transformation
        // changes.
        Transformation.obtain().also { it.set(transformation) }
    }

    /** Maps image pixels to the pixels of the GL viewport of the stage. Recycle it after use. */
    fun obtainCanvasTransformation(): Transformation = obtainWorldTransformation()

    /**
     * Scales the image by [scale] and moves the image point [imagePos] to [screenPos] of the stage.
     */
    fun setTransformation(scale: Float, imagePos: FloatArray, screenPos: FloatArray) {
        synchronized(transformation) {
            // E.g. scale 2, imagePos (10, 10), screenPos (100, 50): the translation is (80, 30),
            // so (10, 10) maps to (100, 50).
            transformation.setScale(scale, scale)
            transformation.postTranslate(screenPos[0] - imagePos[0] * scale, screenPos[1] - imagePos[1] * scale)
            hasTransformation = true
        }
        // Dispatched after the lock is released, so receivers run without holding it.
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * The zoom relative to the crop fitted into the visible stage; 1 while nothing is set.
     */
    val scale: Float
        get() {
            val fitScale = obtainFitScale()
            // With an empty stage or crop, the fit scale is 0 and the zoom is 1.
            if (!hasTransformation || fitScale <= 0f) return 1f
            // E.g. a fit scale of .5 and a matrix scale of 1 give a zoom of 2.
            return synchronized(transformation) { transformation.getScale() } / fitScale
        }

    /**
     * Fits the crop centred into the visible stage; does nothing while the stage or the crop is
     * empty.
     *
     * @param notify dispatch the TRANSFORMATION event
     */
    fun fitImageToStage(notify: Boolean) {
        val fitScale = obtainFitScale()
        // The current transformation is kept while nothing can be fitted.
        if (fitScale <= 0f) return
        val crop = transformSettings.obtainCropRect()
        val stage = getVisibleStage(MultiRect.obtain())
        synchronized(transformation) {
            transformation.setScale(fitScale, fitScale)
            // Maps the centre of the crop to the centre of the stage.
            transformation.postTranslate(stage.centerX() - crop.centerX() * fitScale, stage.centerY() - crop.centerY() * fitScale)
            hasTransformation = true
        }
        crop.recycle()
        stage.recycle()
        if (notify) dispatchEvent(Event.TRANSFORMATION)
    }

    private fun obtainFitScale(): Float {
        val crop = transformSettings.obtainCropRect()
        val stage = getVisibleStage(MultiRect.obtain())
        // E.g. a 2000×1000 crop on a 1000×1000 stage gives min(.5, 1) = .5.
        val fitScale = if (crop.width > 0 && crop.height > 0) Math.min(stage.width / crop.width, stage.height / crop.height) else 0f
        crop.recycle()
        stage.recycle()
        return fitScale
    }

    /** The preview view exists; the source is loaded now. */
    fun callReady() {
        // Set before the dispatch, so receivers already see the editor as ready.
        isReady = true
        dispatchEvent(Event.IS_READY)
    }

    @AnyThread
    fun callPreviewDirty() = dispatchEvent(Event.PREVIEW_DIRTY)

    /** Called on the GL thread after each preview frame. */
    fun glPreviewRendered() = dispatchEvent(Event.PREVIEW_RENDERED)

    fun notifyOnPause() = dispatchEvent(Event.PAUSE)

    fun notifyOnResume() = dispatchEvent(Event.RESUME)

    fun notifyOnShutdown() = dispatchEvent(Event.SHUTDOWN)

    fun notifyLayerTouchStart() = dispatchEvent(Event.LAYER_TOUCH_START)

    fun notifyLayerTouchEnd() = dispatchEvent(Event.LAYER_TOUCH_END)

    fun notifyLayerDoubleTapped() = dispatchEvent(Event.LAYER_DOUBLE_TAPPED)

    fun notifyCanceledLayerEvent() = dispatchEvent(Event.CANCELED_LAYER_EVENT)

    /** [drawer] draws over the preview from now on. */
    fun enableUiDrawback(drawer: UIOverlayDrawer) {
        // addIfAbsent keeps a drawer from being listed, and drawn, twice.
        uiOverlayDrawers.addIfAbsent(drawer)
        triggerUiOverlayRedraw()
    }

    fun disableUiDrawback(drawer: UIOverlayDrawer) {
        uiOverlayDrawers.remove(drawer)
        // Redraws so that the removed drawer's output disappears.
        triggerUiOverlayRedraw()
    }

    @AnyThread
    fun triggerUiOverlayRedraw() = dispatchEvent(Event.UI_OVERLAY_INVALID)
}
