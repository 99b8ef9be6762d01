package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

/** Pool of [Rect]s, e.g. those from [MultiRect.obtainRounded]. */
object RectRecycler : Recycler<Rect>(creator = { Rect() }) {
    // Sends a MultiRect back to its own pool, not to this pool of plain Rects.
    @JvmStatic
    fun recycle(rect: MultiRect) = rect.recycle()
}
