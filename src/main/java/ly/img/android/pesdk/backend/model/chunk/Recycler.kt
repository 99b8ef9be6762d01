package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * The [Recycler] saves unused objects, so that they can be reused instead of re-creating
 * expensive objects.
 *
 * @param T The type of the objects that are recycled
 */
open class Recycler<T>
/**
 * @param maxReuseCount The maximum count of the recycled objects that could be hold for reuse.
 * @param creator The factory that construct the object. So we can create a fresh instance when [obtain] is called
 * and no instance could be returned from internal cache
 */
@JvmOverloads constructor(
    maxReuseCount: Int = 80,
    /**
     * This is the factory that construct the object. So we can create a fresh instance when [obtain] is called.
     */
    private val creator: () -> T
) :
    StaticRecycleMethods<T> {

    /**
     * Each slot holds at most one spare instance; null marks an empty slot. The pool size is fixed
     * at construction, so at most maxReuseCount instances are ever kept.
     */
    private val reusePool: AtomicReferenceArray<T?> = AtomicReferenceArray(maxReuseCount)

    /**
     * Get an instance from this recycler and register it in the given mark.
     * Bitmaps and rects are wrapped in a [RecyclerMark] before they are registered.
     *
     * @param pool The mark that the obtained instance is registered in
     * @return The obtained instance
     * @throws NotImplementedError If the instance type can not be registered in a mark
     */
    fun obtainIn(pool: RecyclerMark): T {
        val obj = obtain()
        when (obj) {
            is Recyclable -> {
                // Appending to the mark's chain means recycling the mark later also recycles this
                // instance through alsoRecyclable.
                pool.last.alsoRecyclable = obj
                pool.last = obj
            }
            is Bitmap -> {
                // Bitmap and Rect cannot carry a chain link themselves, so a RecyclerMark wrapper
                // holds them in the chain instead.
                val wrapper = RecyclerMark.obtain()
                wrapper.wrappedObj = obj
                pool.last.alsoRecyclable = wrapper
                pool.last = wrapper
            }
            is Rect -> {
                val wrapper = RecyclerMark.obtain()
                wrapper.wrappedObj = obj
                pool.last.alsoRecyclable = wrapper
                pool.last = wrapper
            }
            else -> throw NotImplementedError("Obtain with pool not supported for class:${(obj ?: Unit).javaClass}")
        }
        return obj
    }

    /**
     * This method obtains an instance from the recycler.
     * If there are any recycled instances one of them is reset and returned, otherwise a new instance is created.
     * The returned instance may already have been used.
     */
    override fun obtain(): T {
        for (i in 0 until reusePool.length()) {
            // Taking the slot with getAndSet empties it atomically, so two threads never receive
            // the same pooled instance.
            val p = reusePool.getAndSet(i, null)

            if (p != null) {
                (p as? Resettable)?.reset()
                return p
            }
        }

        // Reached when every slot is empty, so a fresh instance is built rather than waiting for
        // one to be recycled.
        return creator()
    }

    /**
     * Call when an object was wasted.
     */
    fun wastedObjectDetected(obj: T) {}

    /**
     * Call recycle to indicate that the instance is now unused and could be reused
     * by the next obtain call.
     */
    override fun recycle(obj: T) {
        if (obj is Recyclable) {
            // The link is cleared before recycling the chained object so a reused instance does
            // not keep a stale chain.
            val alsoRecyclable = obj.alsoRecyclable
            obj.alsoRecyclable = null
            alsoRecyclable?.recycle()

            obj.onRecycle()
        }

        // If every slot is already filled, the object is simply dropped and left to the garbage
        // collector.
        for (i in 0 until reusePool.length()) {
            if (reusePool.compareAndSet(i, null, obj)) return
        }
    }
}
