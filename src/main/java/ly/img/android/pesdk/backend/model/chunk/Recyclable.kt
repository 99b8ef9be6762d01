package ly.img.android.pesdk.backend.model.chunk

/** An object that goes back to its [Recycler], taking the chain behind [alsoRecyclable] with it. */
interface Recyclable {
    /**
     * Set by RecyclerMark.add; each member links to the one added after it.
     */
    var alsoRecyclable: Recyclable?

    fun recycle()

    /** Called by the [Recycler] once the object has been released. */
    fun onRecycle() {}
}
