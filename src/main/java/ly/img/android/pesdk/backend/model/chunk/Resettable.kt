package ly.img.android.pesdk.backend.model.chunk

/** An object that the [Recycler] resets before handing it out again. */
interface Resettable {
    /**
     * Brings the object back to its newly created state, e.g. a zero rect.
     */
    fun reset()
}
