package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** A pooled [RectF]. Obtain it with [obtain] or [obtainIn], give it back with [recycle]. */
class MultiRect private constructor() : RectF(), Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    val width: Float get() = width()
    val height: Float get() = height()

    override fun reset() = set(0f, 0f, 0f, 0f)

    override fun recycle() = Companion.recycle(this)

    fun setCenter(x: Float, y: Float): MultiRect {
        offset(x - centerX(), y - centerY())
        return this
    }

    /** Resizes the rect so that [pivot] (an absolute point, or the center when null) keeps its place. */
    fun setSize(width: Float, height: Float, pivot: FloatArray?) {
        // The pivot is absolute, not relative to the rect.
        val px = pivot?.get(0) ?: centerX()
        val py = pivot?.get(1) ?: centerY()
        // A zero-size side pivots on its middle, avoiding a division by zero. E.g. edges 0..100,
        // pivot 25, new width 40: ratio .25, so left 15 and right 55.
        val rx = if (this.width == 0f) .5f else (px - left) / this.width
        val ry = if (this.height == 0f) .5f else (py - top) / this.height
        left = px - width * rx
        top = py - height * ry
        right = left + width
        bottom = top + height
    }

    /**
     * Each edge is rounded to the nearest whole value, so the size can change by one.
     */
    fun roundValues() = set(
        left.roundToInt().toFloat(), top.roundToInt().toFloat(),
        right.roundToInt().toFloat(), bottom.roundToInt().toFloat()
    )

    /** Rounds the edges outward, so the rect covers every pixel it touched. */
    fun roundOut() = set(floor(left), floor(top), ceil(right), ceil(bottom))

    /** A pooled [Rect] with the rounded edges; give it back with [RectRecycler.recycle]. */
    fun obtainRounded(): Rect = RectRecycler.obtain().also { round(it) }

    /** Replaces this rect by the bounds of itself mapped through [transformation]. */
    fun mapRectWith(transformation: Transformation): MultiRect {
        // Matrix.mapRect sets the bounds of the mapped corners, so a rotation makes the rect
        // larger.
        transformation.mapRect(this)
        return this
    }

    /** Writes the corners as a triangle strip: left-top, left-bottom, right-top, right-bottom. */
    fun getEdges(edges: FloatArray): FloatArray {
        // This order gives two triangles that cover the rect when drawn as a strip.
        edges[0] = left; edges[1] = top
        edges[2] = left; edges[3] = bottom
        edges[4] = right; edges[5] = top
        edges[6] = right; edges[7] = bottom
        return edges
    }

    /**
     * Afterwards height() is negative for a sorted rect; RectF.sort() undoes it.
     */
    fun flipVertical() {
        val oldTop = top
        top = bottom
        bottom = oldTop
    }

    /**
     * The companion is the pool; obtained rects come back through recycle.
     */
    companion object : Recycler<MultiRect>(creator = { MultiRect() }) {
        /** An instance outside the pool, for fields that live as long as their owner. */
        @JvmStatic
        fun permanent() = MultiRect()

        // The caller owns the result and recycles it.
        @JvmStatic
        fun obtain(rect: RectF): MultiRect = obtain().also { it.set(rect) }

        @JvmStatic
        fun obtain(left: Number, top: Number, right: Number, bottom: Number): MultiRect = obtain().also {
            it.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        }

        // The rect joins the chain of mark and is recycled together with it.
        @JvmStatic
        fun obtainIn(mark: RecyclerMark, rect: RectF): MultiRect = obtainIn(mark).also { it.set(rect) }

        @JvmStatic
        fun obtainIn(mark: RecyclerMark, left: Number, top: Number, right: Number, bottom: Number): MultiRect =
            obtainIn(mark).also { it.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }

        /** An obtained rect of the image's aspect, fitted into and centered in a view at the origin. */
        @JvmStatic
        fun generateCenteredRect(imageWidth: Number, imageHeight: Number, viewWidth: Number, viewHeight: Number) =
            generateCenteredRect(obtain(), imageWidth, imageHeight, viewWidth, viewHeight, false)

        /**
         * Sets [rect] to the image's aspect, centered in a view at the origin: fitted inside the view,
         * or covering it when [fillView] is true.
         */
        @JvmStatic
        fun generateCenteredRect(
            rect: MultiRect, imageWidth: Number, imageHeight: Number,
            viewWidth: Number, viewHeight: Number, fillView: Boolean
        ): MultiRect {
            // Image sizes must be above zero, or the scale becomes infinite.
            val vw = viewWidth.toDouble()
            val vh = viewHeight.toDouble()
            val scaleX = vw / imageWidth.toDouble()
            val scaleY = vh / imageHeight.toDouble()
            // E.g. image 200×100 in a 100×100 view: fitting gives scale .5 and (0, 25, 100, 75);
            // filling gives scale 1 and (-50, 0, 150, 100).
            val scale = if (fillView) max(scaleX, scaleY) else min(scaleX, scaleY)
            val w = imageWidth.toDouble() * scale
            val h = imageHeight.toDouble() * scale
            rect.set(((vw - w) / 2).toFloat(), ((vh - h) / 2).toFloat(), ((vw + w) / 2).toFloat(), ((vh + h) / 2).toFloat())
            return rect
        }
    }
}
