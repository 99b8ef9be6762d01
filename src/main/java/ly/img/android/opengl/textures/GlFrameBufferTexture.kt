/*
 * Renders into a texture through its own framebuffer and reads the result back. startRecord binds
 * the framebuffer, allocates storage when the size or the framebuffer changed, and sets the
 * viewport to the texture. stopRecord restores the framebuffer and viewport held before; both are
 * kept on stacks, so recordings nest. copyFrom uses this to blit another texture in, and copyToRaw
 * and copyToBitmap read the pixels back with glReadPixels. GlViewport holds the viewport stack.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.programs.GlProgramShapeDraw

/** A texture that is rendered into through its framebuffer. */
class GlFrameBufferTexture(width: Int = 1, height: Int = 1) : GlTexture() {
    /**
     * This is true after a size change, a new framebuffer or a release; startRecord then allocates
     * the storage and attaches it again.
     */
    private var needsStorage = true
    /**
     * Framebuffer bindings saved by startRecord are popped by stopRecord in reverse order.
     */
    private val previousFrameBuffers = ArrayList<Int>()
    private val copyProgram by lazy { GlProgramShapeDraw() }

    val glViewport = GlViewport()

    private var frameBufferHandle = 0
    val frameBufferId: Int
        get() {
            if (frameBufferHandle == 0) {
                val handles = IntArray(1)
                GLES20.glGenFramebuffers(1, handles, 0)
                frameBufferHandle = handles[0]
                needsStorage = true
            }
            return frameBufferHandle
        }

    init {
        changeSize(width, height)
    }

    /** Sets the size; the texture storage is allocated again on the next record. */
    fun changeSize(width: Int, height: Int) {
        // Equal sizes change nothing, so calling with 1080 x 1920 twice allocates storage only
        // once.
        if (width != textureWidth || height != textureHeight) {
            textureWidth = width
            textureHeight = height
            needsStorage = true
        }
    }

    fun changeSize(texture: GlTexture) = changeSize(texture.width, texture.height)

    /**
     * Binds the framebuffer and sets the viewport to the texture until [stopRecord], which restores
     * the framebuffer and viewport before. Calls may nest.
     */
    fun startRecord(clear: Boolean = false) {
        val previous = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0)
        previousFrameBuffers.add(previous[0])
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
        if (needsStorage) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
            // A null pixel pointer allocates storage of the new size without uploading data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureHandle, 0)
            needsStorage = false
        }
        glViewport.enable(textureWidth, textureHeight)
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    fun stopRecord() {
        glViewport.disable()
        // This must pair with a startRecord; with an empty stack, removeAt(-1) throws.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffers.removeAt(previousFrameBuffers.size - 1))
        markChanged()
    }

    /** Draws [texture] over this texture, at its size. */
    fun copyFrom(texture: GlTexture) {
        changeSize(texture)
        startRecord(true)
        // An external texture needs the OES variant of the copy program.
        copyProgram.useDynamicInput = texture.isExternalTexture
        copyProgram.use()
        copyProgram.setUniformImage(texture)
        copyProgram.blitToViewPort()
        stopRecord()
    }

    /** Reads the window (x, y from the bottom, width, height) of the texture into [raw]. */
    fun copyToRaw(raw: GlRawBitmap, x: Int, y: Int, width: Int, height: Int) {
        val previous = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
        // Resetting the position makes the pixels be written from the start of the buffer.
        raw.buffer.position(0)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, raw.buffer)
        // This restores the binding read before, so it can run inside a recording of another
        // framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0])
    }

    fun copyToRaw(): GlRawBitmap = GlRawBitmap(textureWidth, textureHeight).also {
        copyToRaw(it, 0, 0, textureWidth, textureHeight)
    }

    fun copyToBitmap(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val raw = GlRawBitmap(width, height)
        copyToRaw(raw, x, y, width, height)
        val argb = IntArray(width * height)
        raw.copyToBitmapBuffer(argb)
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }

    fun copyToBitmap(): Bitmap = copyToBitmap(0, 0, textureWidth, textureHeight)

    override fun onRelease() {
        if (frameBufferHandle != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferHandle), 0)
        frameBufferHandle = 0
        // A later record allocates storage again in the new framebuffer.
        needsStorage = true
        super.onRelease()
    }
}

/** Sets the GL viewport and restores the one before on [disable]. Calls may nest. */
class GlViewport {
    private val previous = ArrayList<IntArray>()

    fun enable(width: Int, height: Int) {
        // x, y, width and height are saved before they change, so disable restores exactly the
        // outer viewport.
        previous.add(IntArray(4).also { GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, it, 0) })
        GLES20.glViewport(0, 0, width, height)
    }

    fun disable() {
        // An unpaired disable throws on the empty stack.
        val viewport = previous.removeAt(previous.size - 1)
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
    }
}
