/*
 * Euclidean distance between two points, computed with hypot.
 */
package ly.img.android.pesdk.utils

import kotlin.math.hypot

object VectorUtils {
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = hypot(x2 - x1, y2 - y1)
}
