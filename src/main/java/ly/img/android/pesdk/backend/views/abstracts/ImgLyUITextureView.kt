/*
 * A TextureView base class that renders on the shared GL render thread through an EGL surface
 * handler. render() may be called from any thread. Two atomic flags merge requests so that one
 * draw runnable is queued at a time, and a request made while one is pending causes one more pass
 * afterwards. On the first frame where EGL enables, every SetupInit delegate is initialized and
 * then glSetup runs, before onDrawGl. The state handler comes from the view context, or is created
 * fresh in edit mode, and attach and detach toggle isAttached and the settings event registration.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.support.annotation.AnyThread
import android.support.annotation.CallSuper
import android.support.annotation.WorkerThread
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.EGLSurfaceHandler
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

abstract class ImgLyUITextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : TextureView(context, attrs, defStyleAttr) {
    protected var showState: EditorShowState
    protected var stateHandler: StateHandler
    /**
     * The handler keeps a reference back to this view; finalize clears it.
     */
    private val eglSurfaceHandler: EGLSurfaceHandler = EGLSurfaceHandler().apply {
        setUiSurface(this@ImgLyUITextureView)
    }

    /**
     * Stays true until a frame where EGL enables, so failed frames do not run the setup.
     */
    private var needSetup = true
    // Renders one frame; a render requested while drawing is run again afterwards.
    private val drawRunnable = Runnable {
        if (renderRequested.compareAndSet(true, false)) {
            // renderRequested is already cleared here, so when enable fails on an attached view,
            // render() queues a fresh attempt. When the view is detached, the request is dropped.
            if (eglSurfaceHandler.enable()) {
                if (needSetup) {
                    needSetup = false
                    // Initializers run in construction order and before glSetup, so glSetup and
                    // onDrawGl can read SetupInit values.
                    setupBlocks.forEach { it.init() }
                    glSetup()
                }
                onDrawGl()
                eglSurfaceHandler.swapBuffers()
                eglSurfaceHandler.disable()
                // Example: with two render() calls before this runnable starts, the second sets
                // renderInQueue, and this line queues exactly one more frame.
                if (renderInQueue.compareAndSet(true, false)) render()
            } else if (isAttached) render()
        }
    }
    private val renderRequested: AtomicBoolean = AtomicBoolean(false)
    private val renderInQueue: AtomicBoolean = AtomicBoolean(false)
    private val setupBlocks = mutableListOf<SetupInit<*>>()
    protected var uiDensity: Float


    init {
        // Outside edit mode, the context must supply a handler, or construction throws a
        // RuntimeException.
        stateHandler = if (isInEditMode) StateHandler()
        else {
            try {
                StateHandler.findInViewContext(context)
            } catch (ignore: StateHandler.StateHandlerNotFoundException) {
                throw RuntimeException("This view need an ImgLyActivity")
            }

        }
        uiDensity = resources.displayMetrics.density

        showState = stateHandler.getStateModel(EditorShowState::class.java)
    }

    @AnyThread
    fun render() {
        // Only the call that flips false to true queues the runnable; later calls just mark
        // renderInQueue.
        if (renderRequested.compareAndSet(false, true)) {
            ThreadUtils.glRender.queueEvent(drawRunnable)
        } else {
            renderInQueue.set(true)
        }
    }

    @WorkerThread
    abstract fun glSetup()

    @WorkerThread
    abstract fun onDrawGl()

    protected fun finalize() {
        eglSurfaceHandler.setUiSurface(null)
    }

    /**
     * Set only after onAttachedToUI returns, and cleared before onDetachedFromUI.
     */
    var isAttached: Boolean = false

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
        onAttachedToUI(stateHandler)

        isAttached = true

        stateHandler.registerSettingsEventListener(this)
    }

    @CallSuper
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
        stateHandler.unregisterSettingsEventListener(this)

        onDetachedFromUI(stateHandler)
    }

    /**
     * A marker that a SetupInit has not run its initializer yet.
     */
    object UNINITIALIZED_VALUE

    /**
     * A property delegate that adds itself to setupBlocks when built; its value exists only after
     * init() runs on the GL thread.
     */
    protected inner class SetupInit<T : Any>(internal var initializer: () -> T) {
        private var storedValue: Any? = UNINITIALIZED_VALUE

        init {
            setupBlocks.add(this)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return value
        }

        @Suppress("UNCHECKED_CAST")
        val value: T
            get() = storedValue as T

        fun init() {
            storedValue = initializer()
        }

        override fun toString() = value.toString()
    }

    companion object {
        private val TAG = "ImgLyUITextureView"
    }
}
