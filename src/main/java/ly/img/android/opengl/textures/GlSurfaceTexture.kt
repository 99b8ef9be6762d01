package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An external (OES) texture fed through its [SurfaceTexture] and [Surface], which exist once the
 * texture is attached on the GL thread. A frame a producer drew is latched at the next bind.
 */
open class GlSurfaceTexture(width: Int = 1, height: Int = 1) : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
    /**
     * Written on the GL thread at attach and release and readable from any thread. It is null
     * before the first attach and after release.
     */
    @Volatile
    var surfaceTexture: SurfaceTexture? = null
        private set

    @Volatile
    var surface: Surface? = null
        private set

    private val isSurfaceDirty = AtomicBoolean(false)

    /** The SurfaceTexture transform of the last latched frame, column-major. */
    val transformMatrix = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }

    init {
        setSize(width, height)
    }

    fun setSize(width: Int, height: Int) {
        textureWidth = width
        textureHeight = height
        // Before attach there is no SurfaceTexture, so the size is only stored here. onAttach
        // applies it then.
        surfaceTexture?.setDefaultBufferSize(width, height)
    }

    /** Marks that a new frame was drawn into the surface; any thread. */
    fun invalidateSurface() {
        isSurfaceDirty.set(true)
    }

    override fun onAttach(handle: Int) {
        super.onAttach(handle)
        // A SurfaceTexture needs an existing texture name, so it and its Surface can only be made
        // here.
        surfaceTexture = SurfaceTexture(handle).also {
            it.setDefaultBufferSize(textureWidth, textureHeight)
            surface = Surface(it)
        }
    }

    override fun bindTexture(uniformLocation: Int, slot: Int) {
        val texture = surfaceTexture
        // The flag is cleared before latching, so a frame invalidated during the update keeps it
        // set for the next bind. Without a SurfaceTexture the flag stays set.
        if (texture != null && isSurfaceDirty.compareAndSet(true, false)) {
            texture.updateTexImage()
            texture.getTransformMatrix(transformMatrix)
            markChanged()
        }
        super.bindTexture(uniformLocation, slot)
    }

    override fun onRelease() {
        surface?.release()
        surfaceTexture?.release()
        surface = null
        surfaceTexture = null
        // The SurfaceTexture is released before super deletes the texture it draws into.
        super.onRelease()
    }
}
