package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

/** A texture holding a bitmap; bitmap row 0 is texture row t = 0. */
class GlImageTexture : GlTexture() {
    /**
     * Volatile because it is written on a worker thread and read and cleared on the GL thread.
     */
    @Volatile
    private var pendingBitmap: Bitmap? = null

    /** Uploads the bitmap; call on the GL thread. */
    fun setBitmap(bitmap: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        textureWidth = bitmap.width
        textureHeight = bitmap.height
        markChanged()
    }

    /** Keeps the bitmap of a worker thread, uploaded when the texture is bound next on the GL thread. */
    fun setBitmapFromWorker(bitmap: Bitmap) {
        pendingBitmap = bitmap
    }

    override fun bindTexture(uniformLocation: Int, slot: Int) {
        pendingBitmap?.let {
            // Cleared before the upload, so each pending bitmap is uploaded once.
            pendingBitmap = null
            setBitmap(it)
        }
        super.bindTexture(uniformLocation, slot)
    }
}
