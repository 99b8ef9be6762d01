package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.UIOverlayDrawer
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * A layer that draws on the canvas over the preview through the overlay drawers of [EditorShowState],
 * when [willDrawUi] is set. The base of the GL layers too.
 */
abstract class UILayer(protected val stateHandler: StateHandler) : LayerI, UIOverlayDrawer {
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)
    protected val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /** Whether the layer draws in [onDrawUI] while attached. */
    protected var willDrawUi = true

    protected var isAttached = false
        private set

    /** The world transformation of the preview, image to screen pixels. */
    protected val transformation: Transformation = Transformation.permanent()
        get() {
            // The pooled copy is copied into the permanent field and recycled at once, so callers
            // never recycle the result. Each read overwrites the same object.
            val world = showState.obtainWorldTransformation()
            field.set(world)
            world.recycle()
            return field
        }

    override fun onAttached(): Boolean {
        // A second attach returns false, so the drawer is not registered twice.
        if (isAttached) return false
        isAttached = true
        // willDrawUi is read only here, so changing it while attached takes effect on the next
        // attach.
        if (willDrawUi) showState.enableUiDrawback(this)
        return true
    }

    override fun onDetached() {
        isAttached = false
        // Removes the drawer even when willDrawUi was false; removing an absent one leaves the
        // list unchanged.
        showState.disableUiDrawback(this)
    }

    override fun onSizeChanged(width: Int, height: Int) {}

    override fun onActivated() {}

    override fun onDeactivated() {}

    override fun onMotionEvent(event: TransformedMotionEvent) {}

    @MainThread
    override fun onDrawUI(canvas: Canvas) {}

    /** Draws the overlay again. */
    @AnyThread
    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }

    /** Renders the preview again. */
    @AnyThread
    open fun render() {
        showState.callPreviewDirty()
    }
}
