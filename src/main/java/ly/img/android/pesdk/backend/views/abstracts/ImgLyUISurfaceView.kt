/*
 * A GL surface view that also draws a UI overlay on a canvas and acts as its own surface holder
 * callback. It tracks whether the surface is destroyed and renders with true when a surface is
 * created. requestRender renders with false and, when willDrawUi is set, asks the show state for
 * an overlay redraw. Setting willDrawUi while attached enables or disables this view's UI drawing
 * through the show state.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.support.annotation.AnyThread
import android.support.annotation.CallSuper
import android.util.AttributeSet
import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.egl.GLSurfaceView
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

abstract class ImgLyUISurfaceView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : GLSurfaceView(context, attrs, defStyleAttr), UIOverlayDrawer, SurfaceHolder.Callback {

    /**
     * Set in surfaceDestroyed and cleared in surfaceCreated, so any thread can read the surface
     * lifetime.
     */
    private val isDestroyed: AtomicBoolean = AtomicBoolean(false)

    init {
        uiDensity = resources.displayMetrics.density
        // Lets the view's own draw pass run, since SurfaceView skips it by default.
        setWillNotDraw(false)
        holder.addCallback(this)
    }

    /**
     * Only while attached does a change reach the show state; when detached the value is just
     * stored.
     */
    protected var willDrawUi: Boolean = false
        set(value) {
            field = value
            if (isAttached) {
                if (value) showState.enableUiDrawback(this)
                else showState.disableUiDrawback(this)
            }
        }

    @SuppressLint("WrongThread")
    @AnyThread
    fun requestRender() {
        super.render(false)
        if (willDrawUi) postInvalidateUi()
    }


    override fun surfaceCreated(holder: SurfaceHolder) {
        isDestroyed.set(false)
        render(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isDestroyed.set(true)
    }

    @AnyThread
    fun postInvalidateUi() {
        // The overlay redraw goes through the show state rather than invalidating this view
        // directly.
        showState.triggerUiOverlayRedraw()
    }

    @CallSuper
    override fun onDrawUI(canvas: Canvas) {

    }

}
