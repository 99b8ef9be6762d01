package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/**
 * A GL texture of [textureType]. Its handle is created on first use, on the GL thread; every
 * new content raises [changeCount].
 */
abstract class GlTexture(val textureType: Int = GLES20.GL_TEXTURE_2D) : GlObject() {
    private var attached = false
    private var minMagFilter = GLES20.GL_NEAREST
    private var wrapMode = GLES20.GL_CLAMP_TO_EDGE

    var textureHandle = 0
        get() {
            // Reading the handle creates the GL texture on first access. So the first read must
            // happen on the GL thread with a current context.
            if (!attached) attach()
            return field
        }
        private set

    @Volatile
    var changeCount = 0L
        protected set

    var textureWidth = 0
        protected set
    var textureHeight = 0
        protected set

    /** The size of the content; the size of the texture unless a subclass holds more. */
    open val width: Int get() = textureWidth
    open val height: Int get() = textureHeight

    val isExternalTexture: Boolean get() = textureType != GLES20.GL_TEXTURE_2D

    fun isAttached() = attached

    /** Sets the min/mag filter (GL_NEAREST or GL_LINEAR) and the wrap mode of both axes. */
    fun setBehave(minMagFilter: Int, wrapMode: Int = GLES20.GL_CLAMP_TO_EDGE) {
        this.minMagFilter = minMagFilter
        this.wrapMode = wrapMode
        // Before attach the values are only stored. attach applies them.
        if (attached) applyBehave()
    }

    private fun applyBehave() {
        GLES20.glBindTexture(textureType, textureHandle)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MIN_FILTER, minMagFilter)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MAG_FILTER, minMagFilter)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, wrapMode)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, wrapMode)
    }

    private fun attach() {
        val handles = IntArray(1)
        GLES20.glGenTextures(1, handles, 0)
        textureHandle = handles[0]
        // Set before applyBehave and onAttach. Both read textureHandle, whose getter would
        // otherwise call attach again.
        attached = true
        applyBehave()
        onAttach(textureHandle)
    }

    /** Called once the texture handle exists, with the texture bound. */
    protected open fun onAttach(handle: Int) {}

    /** Binds the texture to the texture unit [slot] and sets the sampler uniform to it. */
    open fun bindTexture(uniformLocation: Int, slot: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot)
        GLES20.glBindTexture(textureType, textureHandle)
        GLES20.glUniform1i(uniformLocation, slot)
    }

    protected fun markChanged() {
        changeCount++
    }

    override fun onRelease() {
        // Only a created texture is deleted. Since attached is cleared, the next handle read
        // creates a new texture.
        if (attached) GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
        textureHandle = 0
        attached = false
    }

    companion object {
        /** Assumed when no GL context answers the query. */
        private const val FALLBACK_SIZE = 4096

        private fun glInt(name: Int, count: Int = 1): Int {
            // Two slots, because GL_MAX_VIEWPORT_DIMS writes width and height. With count 2 the
            // smaller side wins, e.g. 8192 and 4096 give 4096.
            val values = IntArray(2)
            GLES20.glGetIntegerv(name, values, 0)
            val value = values.take(count).minOrNull()!!
            // A zero or negative value, as left when no context answers, falls back to
            // FALLBACK_SIZE.
            return if (value > 0) value else FALLBACK_SIZE
        }

        /** The largest texture side the GL driver allows. */
        fun getMaxTextureSize(): Int = glInt(GLES20.GL_MAX_TEXTURE_SIZE)

        /** The largest side a framebuffer texture can be rendered at: texture and viewport limits. */
        val maxFrameBufferSize: Int
            get() = minOf(getMaxTextureSize(), glInt(GLES20.GL_MAX_VIEWPORT_DIMS, 2))
    }
}
