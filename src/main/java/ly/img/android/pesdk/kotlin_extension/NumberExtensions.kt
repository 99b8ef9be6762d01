package ly.img.android.pesdk.kotlin_extension

/** The value, but at least [min]. */
infix fun Int.butMin(min: Int) = if (this < min) min else this
infix fun Long.butMin(min: Long) = if (this < min) min else this
infix fun Float.butMin(min: Float) = if (this < min) min else this
infix fun Double.butMin(min: Double) = if (this < min) min else this

/** The value, but at most [max]. */
infix fun Int.butMax(max: Int) = if (this > max) max else this
infix fun Long.butMax(max: Long) = if (this > max) max else this
infix fun Float.butMax(max: Float) = if (this > max) max else this
infix fun Double.butMax(max: Double) = if (this > max) max else this
