package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * The head of a chain of recyclables: everything added or obtained into it is recycled together
 * when the mark is recycled. A mark may also wrap a [Bitmap] or [Rect] that cannot join a chain.
 */
class RecyclerMark private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null
    /**
     * The tail starts at the mark itself, so the first add links straight from the mark.
     */
    var last: Recyclable = this
    var wrappedObj: Any? = null

    fun add(obj: Recyclable) {
        // Appends in constant time by linking after the current tail.
        last.alsoRecyclable = obj
        last = obj
    }

    override fun recycle() = Companion.recycle(this)

    override fun onRecycle() {
        when (val obj = wrappedObj) {
            is Bitmap -> obj.recycle()
            is Rect -> RectRecycler.recycle(obj)
        }
        // Cleared so that the reused mark starts with no wrapped object and an empty chain.
        wrappedObj = null
        last = this
    }

    companion object : Recycler<RecyclerMark>(creator = { RecyclerMark() })
}
