/*
 * Checks the object pools. Recycled objects come back reset, a pool keeps at most its reuse count,
 * and a RecyclerMark recycles everything chained to it in one call, wrapping non-Recyclable values
 * such as bitmaps and rects. Item is a counting Recyclable backed by the test's own pool. drain
 * empties a pool so the tests can see which instances it held.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecyclerTest {
    /**
     * A Recyclable that counts its onRecycle calls and returns itself to the test pool. After a
     * mark recycles, its alsoRecyclable link is expected to be cleared.
     */
    inner class Item : Recyclable {
        var recycled = 0
        override var alsoRecyclable: Recyclable? = null
        override fun recycle() = pool.recycle(this)
        override fun onRecycle() {
            recycled++
        }
    }

    /**
     * The pool reuses at most two instances and builds a new Item when it is empty.
     */
    private val pool = Recycler(2) { Item() }

    /** Every instance that [this] pool holds (at most 80). */
    private fun <T> Recycler<T>.drain() = List(80) { obtain() }

    @Test
    fun handsBackRecycledAndResetObjects() {
        val rect = MultiRect.obtain(1, 2, 3, 4)
        rect.recycle()
        // The drained pool must contain the rect recycled above, and every rect in it has all
        // edges reset to 0.
        val all = MultiRect.drain()
        assertTrue(rect in all)
        assertTrue(all.all { it.left == 0f && it.top == 0f && it.right == 0f && it.bottom == 0f })
    }

    @Test
    fun keepsAtMostMaxReuseCount() {
        // Three items go back but only two are kept, so of three new obtains exactly two are
        // earlier items.
        val items = List(3) { pool.obtain() }
        items.forEach { it.recycle() }
        val reused = List(3) { pool.obtain() }
        assertEquals(2, reused.count { it in items })
    }

    @Test
    fun markRecyclesItsChainAtOnce() {
        val mark = RecyclerMark.obtain()
        // obtainIn chains each item to the mark.
        val a = pool.obtainIn(mark)
        val b = pool.obtainIn(mark)
        // A Transformation joins the mark through add, and the scale set on it next must be gone
        // after the mark recycles.
        val t = Transformation.obtain().also { mark.add(it) }
        t.setScale(3f, 3f)
        // One recycle walks the chain. Each item's onRecycle runs once, the links are cleared, and
        // last points back at the mark itself.
        mark.recycle()
        assertEquals(listOf(1, 1), listOf(a.recycled, b.recycled))
        assertTrue(a.alsoRecyclable == null && mark.alsoRecyclable == null)
        assertSame(mark, mark.last)
        // Both items are back in the pool, so the next two obtains return exactly them.
        assertTrue(setOf(pool.obtain(), pool.obtain()) == setOf(a, b))
        assertTrue(t in Transformation.drain())
        assertTrue(t.isIdentity)
    }

    @Test
    fun markWrapsBitmapsAndRects() {
        val mark = RecyclerMark.obtain()
        // A Bitmap gets chained through the mark as well, and recycling the mark recycles the
        // bitmap. After this, last is no longer the mark itself.
        val bitmap = Recycler { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }.obtainIn(mark)
        val rect = RectRecycler.obtainIn(mark)
        assertNotSame(mark, mark.last)
        mark.recycle()
        assertTrue(bitmap.isRecycled)
        assertTrue(rect in RectRecycler.drain())
    }

    @Test(expected = NotImplementedError::class)
    fun obtainInRejectsOtherTypes() {
        // A String pool cannot be chained into a mark, so obtainIn throws NotImplementedError.
        Recycler { "text" }.obtainIn(RecyclerMark.obtain())
    }

    @Test
    fun rectRecyclerTakesRoundedRects() {
        val rect = MultiRect.obtain(0.4f, 0.6f, 10.5f, 3.2f)
        // Each edge is rounded to the nearest integer: 0.4 to 0, 0.6 to 1, 10.5 to 11 and 3.2 to
        // 3.
        val rounded: Rect = rect.obtainRounded()
        assertEquals(Rect(0, 1, 11, 3), rounded)
        // RectRecycler accepts both rects, but the MultiRect ends up in MultiRect's own pool.
        RectRecycler.recycle(rounded)
        RectRecycler.recycle(rect)
        assertTrue(rounded in RectRecycler.drain())
        assertTrue(rect in MultiRect.drain())
    }
}
