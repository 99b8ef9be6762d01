package ly.img.android.pesdk.utils

object MathUtils {
    /** [value] limited to the range [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float) = if (value < min) min else if (value > max) max else value
}
