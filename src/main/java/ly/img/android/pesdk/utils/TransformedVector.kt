/*
 * Keeps one point in both coordinate systems of a transformation. setTransformation copies the
 * source-to-destination mapping and stores its inverse, and setDestinationPosition maps a
 * destination point back through that inverse to fill the source fields. Instances come from the
 * companion recycler, and obtain with a transformation sets it before returning the vector.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Resettable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A point known both in source coordinates and in destination coordinates of a [Transformation]. */
class TransformedVector private constructor() : Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    private val transformation = Transformation.permanent()
    private val inverted = Transformation.permanent()
    /**
     * Scratch pair that setDestinationPosition fills, maps through the inverse in place and reads
     * back, so an update allocates nothing.
     */
    private val point = FloatArray(2)

    var sourceX = 0f
        private set
    var sourceY = 0f
        private set
    var destinationX = 0f
        private set
    var destinationY = 0f
        private set

    /** Destination units per source unit. */
    val scale: Float get() = transformation.getScale()

    /** Sets the source to destination transformation. */
    fun setTransformation(sourceToDestination: Transformation) {
        transformation.set(sourceToDestination)
        // Source coordinates already stored are not remapped here, so call setDestinationPosition
        // after changing the transformation.
        transformation.invert(inverted)
    }

    fun setDestinationPosition(x: Float, y: Float) {
        destinationX = x
        destinationY = y
        point[0] = x
        point[1] = y
        inverted.mapPoints(point)
        sourceX = point[0]
        sourceY = point[1]
    }

    override fun reset() {
        transformation.reset()
        inverted.reset()
        // Goes through setDestinationPosition so the source fields are derived from the reset
        // inverse, the same way as on any update.
        setDestinationPosition(0f, 0f)
    }

    override fun recycle() = Companion.recycle(this)

    companion object : Recycler<TransformedVector>(creator = { TransformedVector() }) {
        @JvmStatic
        fun obtain(sourceToDestination: Transformation) = obtain().also { it.setTransformation(sourceToDestination) }
    }
}
