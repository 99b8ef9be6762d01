package ly.img.android.opengl.canvas

import android.opengl.GLES20
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import kotlin.math.ceil
import kotlin.math.floor

/** A scissor box that limits drawing to a rect of the chunk shown on the viewport. */
class GlClearScissor {
    private val rect = FloatArray(4)
    private val region = FloatArray(4)

    /** Sets the box to [rect], given in the same space as the chunk [region] the viewport shows. */
    fun set(rect: MultiRect, region: MultiRect): GlClearScissor {
        this.rect[0] = rect.left; this.rect[1] = rect.top; this.rect[2] = rect.right; this.rect[3] = rect.bottom
        this.region[0] = region.left; this.region[1] = region.top; this.region[2] = region.right; this.region[3] = region.bottom
        return this
    }

    /**
     * Reads the current viewport, so the viewport must already show the region.
     */
    fun enable() {
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        val box = scissorBox(viewport)
        GLES20.glScissor(box[0], box[1], box[2], box[3])
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
    }

    fun disable() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /** The box in window pixels (x, y from the bottom, width, height), rounded outward. */
    internal fun scissorBox(viewport: IntArray): IntArray {
        // A region of zero width or height gives an infinite or NaN scale.
        val scaleX = viewport[2] / (region[2] - region[0])
        val scaleY = viewport[3] / (region[3] - region[1])
        val left = floor((rect[0] - region[0]) * scaleX).toInt()
        val right = ceil((rect[2] - region[0]) * scaleX).toInt()
        // GL y grows upward, so both edges are measured from the region's bottom. For example, a
        // 0..100 region, a 200x200 viewport and a rect with top 10 and bottom 30 give bottom 140
        // and top 180.
        val bottom = floor((region[3] - rect[3]) * scaleY).toInt()
        val top = ceil((region[3] - rect[1]) * scaleY).toInt()
        // Clamped at zero because glScissor rejects a negative width or height.
        return intArrayOf(viewport[0] + left, viewport[1] + bottom, (right - left).coerceAtLeast(0), (top - bottom).coerceAtLeast(0))
    }

    companion object {
        /** Clears the whole viewport with the color. */
        fun viewPortClear(red: Float, green: Float, blue: Float, alpha: Float) {
            // Disabled first, because glClear with the scissor test on clears only inside the box.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            GLES20.glClearColor(red, green, blue, alpha)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }
}
