package ly.img.android.opengl.canvas

import android.opengl.EGL14
import ly.img.android.opengl.egl.EGLSurfaceHandler

/**
 * Base of every object that holds GL resources. Objects created inside [runWithGlContext] are
 * released when its context ends.
 */
abstract class GlObject {

    /**
     * Registers only while a runWithGlContext block runs on this thread; objects created elsewhere
     * are not released by it.
     */
    init {
        contextObjects.get()?.add(this)
    }

    /** Frees the GL resources; the object may create them again in a new context. */
    abstract fun onRelease()

    companion object {
        // One list per thread, so blocks on different threads track only their own objects.
        private val contextObjects = ThreadLocal<MutableList<GlObject>?>()

        /**
         * Runs [block] on the calling thread with a current EGL pbuffer context, so that on the main
         * thread its main-thread callbacks run in order within it; then releases the objects
         * created in it and the context.
         */
        @JvmStatic
        fun runWithGlContext(block: Runnable) {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val config = EGLSurfaceHandler.initializeAndChooseConfig(display, EGL14.EGL_PBUFFER_BIT)
            val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            val surface = EGL14.eglCreatePbufferSurface(display, config,
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(display, surface, surface, context)
            val objects = ArrayList<GlObject>()
            contextObjects.set(objects)
            try {
                block.run()
            } finally {
                // Cleared before the release loop, so an object created inside onRelease is not
                // added to the list being iterated.
                contextObjects.set(null)
                // Released while the context is still current, because GL deletes need a current
                // context.
                objects.forEach { it.onRelease() }
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, context)
                EGL14.eglReleaseThread()
            }
        }
    }
}
