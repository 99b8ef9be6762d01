package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference

/**
 * A set that holds its elements weakly. Reading is done between [readLock] and [readUnlock] by index
 * with [get] until it returns null; the read sees the live elements at [readLock] time, so adding or
 * removing while reading (also from the reading thread) neither blocks nor shifts indexes.
 */
class WeakSet<T> {
    private val references = ArrayList<WeakReference<T>>()
    private val reads = ThreadLocal<ArrayList<List<T>>>()

    /** Adds [element] unless this very instance is already held. */
    @Synchronized
    fun addOnceStrict(element: T): Boolean {
        // Cleared references are dropped first, so the identity check and the list see only live
        // elements.
        references.removeAll { it.get() == null }
        return if (references.any { it.get() === element }) false else references.add(WeakReference(element))
    }

    @Synchronized
    fun remove(element: T): Boolean {
        var found = false
        // One pass removes the element and any cleared references. found becomes true only if the
        // element itself was held.
        references.removeAll { ref -> ref.get().let { if (it === element) found = true; it == null || it === element } }
        return found
    }

    fun readLock(): Boolean {
        // The snapshot is taken under the lock and then read without it. Its strong list keeps the
        // elements alive until readUnlock.
        val snapshot = synchronized(this) { references.mapNotNull { it.get() } }
        (reads.get() ?: ArrayList<List<T>>().also { reads.set(it) }).add(snapshot)
        return true
    }

    /**
     * Reads the innermost snapshot. Past its end, or with no readLock, it gives null.
     */
    operator fun get(index: Int): T? = reads.get()?.lastOrNull()?.getOrNull(index)

    fun readUnlock() {
        // Drops the innermost snapshot, so nested pairs on one thread each keep their own view.
        reads.get()?.let { it.removeAt(it.lastIndex) }
    }
}
