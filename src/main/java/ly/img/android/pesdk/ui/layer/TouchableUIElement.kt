package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.hypot
import kotlin.math.max

/**
 * A drawable UI element with a size in local coordinates, placed at its pivot position, and shown
 * in the world (screen) through a local to world [Transformation].
 */
abstract class TouchableUIElement {
    private val relativePivot = FloatArray(2)
    private val localToWorld = Transformation.permanent()
    private var positionX = 0f
    private var positionY = 0f
    private var width = 0f
    private var height = 0f

    var isVisible = true

    /** The max distance in pixels at which a touch still hits this element. */
    var touchTolerance = 24 * Resources.getSystem().displayMetrics.density

    /** The last color to make contrast to, or null. */
    var contrastColor: Int? = null
        private set

    /** The pivot relative to the size: (0, 0) is the top left corner, (1, 1) the bottom right one. */
    fun getRelativePivot() = relativePivot

    open fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /** Places the pivot at a local position. */
    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
    }

    fun setTransformation(localToWorld: Transformation) {
        this.localToWorld.set(localToWorld)
        onDirtyWorld()
    }

    fun getWorldWidth() = width * localToWorld.getScale()

    fun getWorldHeight() = height * localToWorld.getScale()

    /** Called when the local to world transformation has changed. */
    open fun onDirtyWorld() {}

    fun obtainLocalToWorldTransformedVector() = TransformedVector.obtain(localToWorld)

    private fun localDistance(vectorPos: TransformedVector): Float {
        val left = positionX - width * relativePivot[0]
        val top = positionY - height * relativePivot[1]
        val dx = max(max(left - vectorPos.sourceX, vectorPos.sourceX - left - width), 0f)
        val dy = max(max(top - vectorPos.sourceY, vectorPos.sourceY - top - height), 0f)
        return hypot(dx, dy)
    }

    /** The distance in local units from the touch to the element bounds, 0 inside. */
    open fun getTouchDistance(vectorPos: TransformedVector) = localDistance(vectorPos)

    fun getTouchDistanceInPixel(vectorPos: TransformedVector) = localDistance(vectorPos) * vectorPos.scale

    open fun isTouchInsideTolerance(vectorPos: TransformedVector) = getTouchDistanceInPixel(vectorPos) <= touchTolerance

    fun canRespondToTouchAt(vectorPos: TransformedVector) = isVisible && isTouchInsideTolerance(vectorPos)

    fun draw(canvas: Canvas) {
        if (isVisible) onDraw(canvas)
    }

    protected abstract fun onDraw(canvas: Canvas)

    open fun makeContrastTo(contrastReferanceColor: Int) {
        contrastColor = contrastReferanceColor
    }

    open fun resetContrast() {
        contrastColor = null
    }
}
