package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import kotlin.math.hypot

/** A pooled [Matrix]. Obtain it with [obtain], give it back with [recycle]. */
class Transformation private constructor() : Matrix(), Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    /**
     * For a singular matrix, Matrix.invert returns false and leaves the obtained matrix as it came
     * from the pool.
     */
    fun obtainInverted(): Transformation = obtain().also { invert(it) }

    fun obtainInvertedIn(mark: RecyclerMark): Transformation = obtainIn(mark).also { invert(it) }

    /** The scale along the x axis, independent of rotation. */
    fun getScale(): Float {
        val values = FloatArray(9)
        getValues(values)
        // This is the length of the mapped x axis. E.g. scale 2 rotated by 90° has values 0 and 2,
        // giving 2.
        return hypot(values[MSCALE_X], values[MSKEW_Y])
    }

    override fun recycle() = Companion.recycle(this)

    companion object : Recycler<Transformation>(creator = { Transformation() }) {
        /** An instance outside the pool, for fields that live as long as their owner. */
        @JvmStatic
        fun permanent() = Transformation()
    }
}
