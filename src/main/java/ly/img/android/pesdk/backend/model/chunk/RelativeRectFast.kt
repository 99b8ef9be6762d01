package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import kotlin.math.abs

/** A rect in coordinates relative to the image size (0..1). */
class RelativeRectFast(left: Float, top: Float, right: Float, bottom: Float) : RectF(left, top, right, bottom) {
    /** True when [other] is a relative rect whose edges differ by less than [EPSILON]. */
    fun similar(other: Any?) = other is RelativeRectFast &&
        abs(left - other.left) < EPSILON && abs(top - other.top) < EPSILON &&
        abs(right - other.right) < EPSILON && abs(bottom - other.bottom) < EPSILON

    companion object {
        /**
         * Edges closer than 0.0001 of the image size count as equal, e.g. 0.50000 and 0.50005.
         */
        const val EPSILON = 0.0001f
    }
}
