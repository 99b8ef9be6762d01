package ly.img.android.opengl.egl

import android.content.Context
import android.support.annotation.AnyThread
import android.support.annotation.CallSuper
import android.support.annotation.WorkerThread
import android.util.AttributeSet
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A [SurfaceView] that draws with GL on the GL render thread into its surface. Subclasses draw in
 * [onDrawGl]; a frame is requested with [render]. PAUSE stops drawing until RESUME.
 */
abstract class GLSurfaceView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : SurfaceView(context, attrs, defStyleAttr) {

    /**
     * In edit mode there is no activity to search, so a fresh handler is used.
     */
    val stateHandler: StateHandler = if (isInEditMode) StateHandler() else {
        try {
            StateHandler.findInViewContext(context)
        } catch (e: StateHandler.StateHandlerNotFoundException) {
            throw RuntimeException("This view need an ImgLyActivity", e)
        }
    }

    val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    var uiDensity = 1f
        protected set

    var isAttached = false
        private set

    /**
     * Written by the pause and resume callbacks and read on the GL render thread.
     */
    @Volatile
    private var isPaused = false
    /**
     * True from a request until its frame starts drawing.
     */
    private val renderRequested = AtomicBoolean(false)
    private val eglSurfaceHandler = EGLSurfaceHandler().apply { setUiSurface(this@GLSurfaceView) }

    private val drawRunnable = Runnable {
        // Cleared first, so a render requested while drawing queues the next frame.
        renderRequested.set(false)
        // When paused or without a surface the frame is dropped; onResumeEvent queues a new one.
        if (!isPaused && eglSurfaceHandler.enable()) {
            onDrawGl()
            eglSurfaceHandler.swapBuffers()
            // Releases the context from the render thread after each frame.
            eglSurfaceHandler.disable()
        }
    }

    @AnyThread
    open fun render() = render(false)

    /**
     * Queues a frame on the GL render thread. Requests are merged while a frame is queued, unless
     * [force] queues one more.
     */
    @AnyThread
    open fun render(force: Boolean) {
        // Only the call that turns the flag from false to true queues a frame; force queues one
        // more even while one is pending, so drawRunnable may run twice.
        if (renderRequested.compareAndSet(false, true) || force) {
            ThreadUtils.glRender.queueEvent(drawRunnable)
        }
    }

    @WorkerThread
    abstract fun glSetup()

    @WorkerThread
    abstract fun onDrawGl()

    fun onPauseEvent() {
        isPaused = true
    }

    fun onResumeEvent() {
        isPaused = false
        // Forced, so a frame is queued even if an earlier request is still pending.
        render(true)
    }

    @CallSuper
    protected open fun onAttachedToUI(stateHandler: StateHandler?) {
        render()
    }

    @CallSuper
    protected open fun onDetachedFromUI(stateHandler: StateHandler) {
    }

    @CallSuper
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
        onAttachedToUI(stateHandler)
        // Registered after onAttachedToUI and unregistered before onDetachedFromUI, so events only
        // arrive between those two hooks.
        stateHandler.registerSettingsEventListener(this)
    }

    @CallSuper
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
        stateHandler.unregisterSettingsEventListener(this)
        onDetachedFromUI(stateHandler)
    }
}
