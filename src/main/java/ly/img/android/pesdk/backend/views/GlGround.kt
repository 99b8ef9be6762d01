/*
 * Renders the editor preview with OpenGL through a RoxOperator and routes touches either to the
 * active layer or into canvas pan and zoom. The main thread writes uiSafeTransformation, and the
 * GL thread copies it into glSafeTransformation at the start of each frame, so one frame uses a
 * single consistent transform. The operator is created lazily on the first frame that has a
 * non-empty stage and an image rect. onAttachedToUI must run before touches or size changes, which
 * dereference layerListSettings with !!. renderOffscreen passes a request to the GL thread through
 * the companion's volatile fields and polls until a bitmap comes back.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.VisibleForTesting
import android.support.annotation.WorkerThread
import android.util.AttributeSet
import android.view.MotionEvent

import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.Trace
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Surface view that renders the layer stack through a [RoxOperator] and dispatches touches
 * to the layers or uses them for pan and zoom of the canvas.
 */
open class GlGround @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImgLyUISurfaceView(context, attrs, defStyleAttr),
        RoxOperator.Callback {
    /**
     * Null until onAttachedToUI fetches them from the StateHandler.
     */
    private var saveSettings: SaveSettings? = null
    private var layerListSettings: LayerListSettings? = null
    private var transformSettings: TransformSettings? = null

    /**
     * Built on the GL thread by glSetup during the first drawable frame; null before that.
     */
    private var roxOperator: RoxOperator? = null
    /**
     * Main-thread world transformation; its inverse maps screen touches into image space.
     */
    protected var uiSafeTransformation: Transformation = Transformation.permanent()
    /**
     * GL-thread snapshot taken at the start of onDrawLayer and used by
     * renderOffscreenFromGlMainThread to find the visible region.
     */
    protected var glSafeTransformation: Transformation = Transformation.permanent()
    /**
     * View bounds with origin 0,0, set by onSizeChanged; a zero width or height stops layer
     * drawing in onDrawGl.
     */
    protected var stage = Rect()


    @Volatile
    private var hasBusyRedrawRequest = false
    @Volatile
    private var renderIdle = true

    /**
     * Stays true until glSetup has run once on the GL thread.
     */
    private var needSetup = true


    /**
     * RGBA components used to clear the viewport every frame.
     */
    private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)


    /**
     * Float.MIN_VALUE marks it as unset; the first onSizeChanged stores width/height, and later
     * calls keep that first ratio.
     */
    private var stageRatio = Float.MIN_VALUE
    /**
     * Once startExport sets it, onDrawLayer renders with false and skips preview notification and
     * test capture; nothing here clears it.
     */
    private var whileDrawExport = false


    init {
        id = R.id.glGroundView
    }

    @MainThread
    override fun invalidate() {
        super.invalidate()
    }

    @Deprecated("Use render() instead", ReplaceWith("render()"))
    override fun postInvalidate() {
        super.postInvalidate()
    }


    internal fun onSetBackgroundColor(layerListSettings: LayerListSettings) {
        backgroundColor = layerListSettings.backgroundColor
        render()
    }


    /**
     * The GL state reset and clear happen on every frame, so a detached view or an empty stage
     * still shows the background color.
     */
    @WorkerThread
    override fun onDrawGl() {
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
        GlClearScissor.viewPortClear(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])
        if (isAttached && stage.width() > 0 && stage.height() > 0 && showState.imageRect != null) {
            if (needSetup) {
                glSetup()
                needSetup = false
            }
            onDrawLayer()
        }
    }

    /**
     * Registering as callback makes the operator's onResultDirty trigger a new render.
     */
    @WorkerThread
    override fun glSetup() {
        roxOperator = RoxOperator(stateHandler).apply {
            setOperations(*showState.roxOperationClasses)
            setExportOperations(*ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack, RoxOperation::class.java))
            callback = this@GlGround
        }
    }

    fun startExport() {
        whileDrawExport = true
        render()
    }

    /**
     * The preview path renders with true, reports the frame to showState, and, if renderOffscreen
     * is waiting, stores the captured bitmap it polls for.
     */
    @WorkerThread
    fun onDrawLayer() {
        glSafeTransformation.set(uiSafeTransformation)
        if (whileDrawExport) {
            roxOperator!!.render(false)
        } else {
            roxOperator!!.render(true)
            showState.glPreviewRendered()
            if (needTestDraw) {
                offscreenTestDrawResult = renderOffscreenFromGlMainThread()
            }
        }
    }


    /**
     * The world transformation is pooled, so it is copied into uiSafeTransformation before being
     * recycled.
     */
    @MainThread
    fun onTransformationChanges(showState: EditorShowState) {
        showState.obtainWorldTransformation().also {
            uiSafeTransformation.set(it)
            it.recycle()
        }
        render()
    }


    /**
     * Order matters: models are fetched first because the layer loops and onAttachLayer read
     * layerListSettings. Each layer's onAttached runs in the loop, then again inside
     * onAttachLayer, which also sizes the layers whose call returns true.
     */
    override fun onAttachedToUI(stateHandler: StateHandler?) {
        super.onAttachedToUI(stateHandler)
        saveSettings = stateHandler!!.getSettingsModel(SaveSettings::class.java)
        layerListSettings = stateHandler.getStateModel(LayerListSettings::class.java)
        transformSettings = stateHandler.getStateModel(TransformSettings::class.java)

        showState.obtainWorldTransformation().also {
            uiSafeTransformation.set(it)
            it.recycle()
        }

        backgroundColor = stateHandler.getSettingsModel(LayerListSettings::class.java)
                .backgroundColor

        for (layerSetting in layerListSettings!!.layerSettingsList) {
            layerSetting.layer.onAttached()
        }

        onAttachLayer()

        render()
    }

    /**
     * Does nothing until attached; a layer gets the current stage size only when its onAttached
     * call returns true.
     */
    internal fun onAttachLayer() {
        if (isAttached) {
            for (layerSetting in layerListSettings!!.layerSettingsList) {
                val layer = layerSetting.layer
                if (layer.onAttached())
                    layer.onSizeChanged(stage.width(), stage.height())
            }
        }
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)

        for (layerSetting in layerListSettings!!.layerSettingsList) {
            layerSetting.layer.onDetached()
        }
    }

    /**
     * Gesture state that persists across the events of one touch sequence until a release resets
     * it.
     */
    private var layerHasReceivedMotionEvent = false
    private var isInPanAction = false
    private var isInZoomAction = false

    /**
     * Snapshot taken at a checkpoint event; move events derive scale and offset from these start
     * values and the cumulative screen difference.
     */
    private var startZoomOffsetX = 0f
    private var startZoomOffsetY = 0f
    private var startZoomScale = 0f
    private var zoomOffsetX = 0f
    private var zoomOffsetY = 0f
    private var zoomScale = 1f


    /**
     * Inverts the world transformation so the delegate receives image-space coordinates; both
     * pooled objects are recycled, and the result is always true.
     */
    @SuppressLint("ClickableViewAccessibility")
    @MainThread
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val transformation = uiSafeTransformation.obtainInverted()
        val touchEvent = TransformedMotionEvent.obtain(event, transformation)
        transformation.recycle()
        val handled = onTouchEvent(touchEvent)
        touchEvent.recycle()
        return handled
    }

    @MainThread
    fun onTouchEvent(event: TransformedMotionEvent): Boolean {
        // Each gesture kind needs its own canvas mode flag plus a matching pointer count or tap.
        val isPanAction = showState.hasCanvasMode(1) && event.pointerCount == 1
        val isZoomAction = showState.hasCanvasMode(2) && event.pointerCount == 2
        val isClickAction = showState.hasCanvasMode(4) && event.hasClicked()
        val isDoubleTapAction = showState.hasCanvasMode(8) && event.hasDoubleTapped()


        // If a pan or zoom is running and the current event no longer qualifies as either, events
        // are swallowed until release, which cancels any layer gesture and ends the touch.
        if (isInZoomAction || isInPanAction) {
            if (!(isZoomAction || isPanAction)) {
                if (event.isRelease) {
                    if (layerHasReceivedMotionEvent) {
                        layerHasReceivedMotionEvent = false
                        showState.notifyCanceledLayerEvent()
                    }
                    showState.notifyLayerTouchEnd()
                    isInZoomAction = false
                    isInPanAction = false

                }
                return true
            }
        }
        isInPanAction = isPanAction
        isInZoomAction = isZoomAction

        // Priority is double tap, then click, then pan or zoom, then forwarding to the active
        // layer.
        if (isDoubleTapAction) {
            showState.notifyLayerDoubleTapped()
        } else if (isClickAction) {
            Trace.out("TAGGY", "GlGround", "onTouch", "isClick")
            if (layerHasReceivedMotionEvent) {
                layerHasReceivedMotionEvent = false
                showState.notifyCanceledLayerEvent()
            }

            var newSelection: LayerListSettings.LayerSettings? = null

            // Walks a reversed copy, so the last (topmost) layer is tested first; the first one
            // that responds is selected, and none selects null.
            for (layerSetting in layerListSettings!!.layerSettingsList.let { list -> List(list.size) { list[list.size - 1 - it] } }) {
                if (layerSetting.layer.doRespondOnClick(event)) {
                    newSelection = layerSetting
                    break
                }
            }
            layerListSettings!!.setSelected(newSelection)
        } else if (isPanAction || isZoomAction) {
            // Cancels a layer gesture already begun in this sequence before the canvas takes over.
            if (layerHasReceivedMotionEvent) {
                layerHasReceivedMotionEvent = false
                showState.notifyCanceledLayerEvent()
            }
            if (event.isCheckpoint) {
                startZoomOffsetX = zoomOffsetX
                startZoomOffsetY = zoomOffsetY
                startZoomScale = zoomScale
            } else {
                val diff = event.obtainTransformDifference()
                val screenDiff = event.screenEvent.obtainTransformDifference()
                val visibleStage = showState.getVisibleStage(MultiRect.obtain())
                val cropRect = transformSettings!!.obtainCropRect()
                // Fit scale of the crop inside the visible stage, floored at 0.001; for a 1000x800
                // stage and a 2000x1000 crop, min(0.5, 0.8) gives 0.5.
                val stageScale = Math.max(0.001f, Math.min(visibleStage.width() / cropRect.width(), visibleStage.height() / cropRect.height()))
                // Pinch factor relative to the checkpoint scale, clamped to 1..MAX_ZOOM; a start
                // of 2 with factor 1.5 gives 3.
                zoomScale = MathUtils.clamp((startZoomScale * screenDiff.scale), 1f, MAX_ZOOM)
                val scale = stageScale * zoomScale

                // Allowed offset is half the overflow; with scale 0.5*3=1.5, 2000*1.5-1000 gives
                // 2000, so ±1000. Content smaller than the stage gets 0 and stays centered.
                val maxOffsetX = Math.max((cropRect.width() * scale - visibleStage.width()) / 2f, 0f)
                val maxOffsetY = Math.max((cropRect.height() * scale - visibleStage.height()) / 2f, 0f)
                // Finger movement is subtracted so the image follows the finger.
                zoomOffsetX = MathUtils.clamp((startZoomOffsetX - screenDiff.xDiff), -maxOffsetX, maxOffsetX)
                zoomOffsetY = MathUtils.clamp((startZoomOffsetY - screenDiff.yDiff), -maxOffsetY, maxOffsetY)
                // Pins the crop center to the stage center shifted by the offset.
                onImageCenterPos[0] = cropRect.centerX()
                onImageCenterPos[1] = cropRect.centerY()
                onScreenCenterPos[0] = visibleStage.centerX() - zoomOffsetX
                onScreenCenterPos[1] = visibleStage.centerY() - zoomOffsetY
                showState.setTransformation(scale, onImageCenterPos, onScreenCenterPos)


                diff.recycle()
                cropRect.recycle()
                visibleStage.recycle()
            }

        } else {
            // Touch start and end notifications bracket the events forwarded to the active layer.
            if (event.isCheckpoint)
                showState.notifyLayerTouchStart()
            val selectedLayerSettings = layerListSettings!!.active
            val selectedLayer = selectedLayerSettings?.layer

            if (selectedLayer != null) {
                layerHasReceivedMotionEvent = true
                selectedLayer.onMotionEvent(event)
            }
            if (event.isRelease)
                showState.notifyLayerTouchEnd()
        }
        if (event.isRelease) {
            layerHasReceivedMotionEvent = false
            isInZoomAction = false
            isInPanAction = false
        }
        return true
    }


    /**
     * Reused on every move event instead of allocating new arrays.
     */
    private val onImageCenterPos = FloatArray(2)
    private val onScreenCenterPos = FloatArray(2)

    @MainThread
    protected fun updateStageOverlap() {
        // Below 1.01 the view is treated as unzoomed and refitted to the stage.
        if (showState.scale < 1.01f) {
            showState.fitImageToStage(true)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        stageRatio = if (stageRatio == Float.MIN_VALUE) width.toFloat() / height else stageRatio
        stage.set(0, 0, width, height)


        // Requires onAttachedToUI to have run, since the list is read with !!.
        for (layerSetting in layerListSettings!!.layerSettingsList) {
            layerSetting.layer.onSizeChanged(stage.width(), stage.height())
        }
    }

    /**
     * Overlay drawers paint on the view canvas after the superclass draw.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        showState.uiOverlayDrawers.forEach {
            it.onDrawUI(canvas)
        }
    }

    protected fun onPauseEvent2() {
        onPauseEvent()
    }

    protected fun onResumeEvent2() {
        onResumeEvent()
    }


    @AnyThread
    fun previewForceRendering() {
        render()
    }

    /**
     * Runs on the GL thread. It renders the screen operation into a framebuffer and converts the
     * top-origin visible region into GL bottom-left coordinates: a stage height of 1000 and a
     * region bottom of 900 give b=100.
     */
    @WorkerThread
    fun renderOffscreenFromGlMainThread(): Bitmap {
        val glRenderTexture: GlFrameBufferTexture? = roxOperator!!.getOperation(RoxScreenOperation::class.java)?.renderToBuffer()

        val tmpRect = MultiRect.obtain()
        val stageRect = showState.getVisibleImageRegion(glSafeTransformation, tmpRect).obtainRounded()
        val l = stageRect.left
        val b = stage.height() - stageRect.bottom
        val w = stageRect.width()
        val h = stageRect.height()
        RectRecycler.recycle(tmpRect)
        RectRecycler.recycle(stageRect)

        return if (cropTestDraw) {
            glRenderTexture!!.copyToBitmap(l, b, w, h)
        } else {
            glRenderTexture!!.copyToBitmap()
        }
    }

    /**
     * Must not run on the GL thread, since it waits for that thread. It first waits for any
     * earlier request to finish, then posts its own, polls every millisecond for the result, and
     * returns a mutable ARGB_8888 copy. The request fields live in the companion and are shared by
     * all instances.
     */
    @WorkerThread
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @Synchronized
    fun renderOffscreen(cropToFit: Boolean): Bitmap {

        while (needTestDraw) {
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        offscreenTestDrawResult = null
        needTestDraw = true
        cropTestDraw = cropToFit
        render()

        while (offscreenTestDrawResult == null) {
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        val copy = offscreenTestDrawResult!!.copy(Bitmap.Config.ARGB_8888, true)
        offscreenTestDrawResult = null
        needTestDraw = false
        return copy
    }

    /**
     * Registers this view as the current preview display only while it is in a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showState.currentPreviewDisplay = this
    }

    override fun onDetachedFromWindow() {
        showState.currentPreviewDisplay = null
        super.onDetachedFromWindow()
    }

    /**
     * Equality depends only on the runtime class, so any two instances of the same class compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && javaClass == other.javaClass
    }

    @AnyThread
    override fun onResultDirty() {
        render()
    }


    companion object {
        /**
         * Upper bound for zoomScale during pinch; mutable and shared by all instances.
         */
        var MAX_ZOOM = 30f

        /**
         * Handshake between renderOffscreen and the GL thread.
         */
        @Volatile
        private var needTestDraw = false
        @Volatile
        private var cropTestDraw = false
        @Volatile
        private var offscreenTestDrawResult: Bitmap? = null
    }

    final override fun render() {
        render(false)
    }

    /**
     * Render requests are dropped unless the view is attached or export mode is active.
     */
    override fun render(force: Boolean) {
        if (isAttached || saveSettings?.isInExportMode == true) {
            super.render(force)
        }
    }


}
