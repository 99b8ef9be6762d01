package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.support.annotation.WorkerThread
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import java.lang.ref.WeakReference

/**
 * Makes the surface of a [SurfaceView] or [TextureView] the current EGL window surface of the GL
 * render thread. All views share one EGL context, so GL objects live on between frames.
 */
class EGLSurfaceHandler {
    /**
     * Weak, so the handler does not keep a detached view alive.
     */
    private var uiSurface = WeakReference<View>(null)
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    /** The view to draw into, or null to draw nowhere. */
    fun setUiSurface(view: View?) {
        uiSurface = WeakReference(view)
        // The old window surface belongs to the previous view; the next enable creates one for the
        // new view.
        releaseSurface()
    }

    /**
     * Makes the view's surface current, creating the EGL window surface first if needed.
     *
     * @return false if the view has no surface to draw into yet
     */
    @WorkerThread
    fun enable(): Boolean {
        // No view, or a TextureView without its SurfaceTexture yet, returns false before any EGL
        // work.
        val window: Any = when (val view = uiSurface.get()) {
            is TextureView -> view.surfaceTexture
            is SurfaceView -> view.holder
            else -> null
        } ?: return false
        // The shared context is created once, on the first successful enable of any handler.
        setupContext()
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            // Creation may throw or return EGL_NO_SURFACE while the window is not ready; both
            // return false, and the next enable tries again.
            eglSurface = try {
                EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
            } catch (e: RuntimeException) {
                null
            } ?: EGL14.EGL_NO_SURFACE
            if (eglSurface == EGL14.EGL_NO_SURFACE) return false
        }
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            // A surface that cannot be made current is dropped, so the next call creates a new
            // one.
            releaseSurface()
            return false
        }
        return true
    }

    /** Shows the drawn frame; a lost surface is released, so the next [enable] creates it again. */
    @WorkerThread
    fun swapBuffers() {
        if (!EGL14.eglSwapBuffers(display, eglSurface)) releaseSurface()
    }

    @WorkerThread
    fun disable() {
        // Unbinds the context from this thread; an EGL context can be current on only one thread
        // at a time.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }

    private fun releaseSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, eglSurface)
            eglSurface = EGL14.EGL_NO_SURFACE
        }
    }

    companion object {
        /**
         * Shared by all handlers, so every view draws with the same context and its GL objects.
         */
        private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private var config: EGLConfig? = null
        private var context: EGLContext = EGL14.EGL_NO_CONTEXT

        private fun setupContext() {
            if (context != EGL14.EGL_NO_CONTEXT) return
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            config = initializeAndChooseConfig(display, EGL14.EGL_WINDOW_BIT)
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        }

        /** Initialises [display] and picks an OpenGL ES 2 config with 8-bit RGBA for [surfaceType]. */
        internal fun initializeAndChooseConfig(display: EGLDisplay, surfaceType: Int): EGLConfig? {
            val version = IntArray(2)
            // The major and minor versions land in version[0] and version[1] and are not used.
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            EGL14.eglChooseConfig(display, intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, surfaceType,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
            ), 0, configs, 0, 1, IntArray(1), 0)
            // Null when no config matches; only the first match is taken.
            return configs[0]
        }
    }
}
