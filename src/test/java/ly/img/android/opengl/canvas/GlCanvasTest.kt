/*
 * Robolectric tests for the GL canvas helpers. runWithGlContext runs its block on the calling
 * thread, releases GlObjects created inside the block but not those created before it, and passes
 * the block's exception out. GlClearScissor turns a rect inside a shown region into a viewport
 * scissor box, and GlShape normalizes region corners into vertex and texture coordinates.
 */
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlCanvasTest {
    /**
     * Counts onRelease calls so a test can see which objects the context released.
     */
    private class Counted : GlObject() {
        var releases = 0
        override fun onRelease() { releases++ }
    }

    @Test
    fun runWithGlContextRunsOnTheCallingThreadAndReleasesItsObjects() {
        val outside = Counted()
        lateinit var inside: Counted
        var thread: Thread? = null
        GlObject.runWithGlContext {
            thread = Thread.currentThread()
            inside = Counted()
        }
        assertSame(Thread.currentThread(), thread)
        assertEquals(1, inside.releases)
        assertEquals(0, outside.releases)
    }

    @Test(expected = IllegalStateException::class)
    fun runWithGlContextRethrowsTheBlocksError() {
        GlObject.runWithGlContext { throw IllegalStateException("in block") }
    }

    @Test
    fun scissorBoxMapsTheRectIntoTheViewportRoundedOutward() {
        val scissor = GlClearScissor()
        val region = MultiRect.obtain(100f, 100f, 300f, 200f)
        // Region is shown at twice its size; GL's y runs up from the region's bottom.
        scissor.set(MultiRect.obtain(150f, 120f, 250.2f, 190f), region)
        // x = 10 + (150 − 100) · 2 = 110 and y = 5 + (200 − 190) · 2 = 25; width 100.2 · 2 = 200.4
        // rounds up to 201, height 70 · 2 = 140.
        assertArrayEquals(intArrayOf(110, 25, 201, 140), scissor.scissorBox(intArrayOf(10, 5, 400, 200)))

        scissor.set(MultiRect.obtain(350f, 120f, 320f, 190f), region)
        // A rect whose left lies right of its right gives a zero width, not a negative one.
        assertEquals(0, scissor.scissorBox(intArrayOf(0, 0, 400, 200))[2])
    }

    @Test
    fun normalizeMapsRegionCornersToVertexAndTextureSpace() {
        val region = MultiRect.obtain(100f, 50f, 300f, 150f)
        // Eight floats in corner pairs, in the order the asserted results show: left-top,
        // left-bottom, right-top, right-bottom.
        val edges = MultiRect.obtain(100f, 50f, 200f, 150f).getEdges(FloatArray(8))
        val vertices = edges.copyOf().also { GlShape.normalizeToVertexCords(it, region) }
        // Region x 100..300 maps to −1..1, so the right edge 200 lands at 0; top 50 maps to 1 and
        // bottom 150 to −1.
        assertArrayEquals(floatArrayOf(-1f, 1f, -1f, -1f, 0f, 1f, 0f, -1f), vertices, 1e-6f)
        val texture = edges.copyOf().also { GlShape.normalizeToTextureCords(it, region) }
        // Texture space runs 0..1 over the region with y flipped as well: top gives 1 and the
        // right edge 200 gives 0.5.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f, 0f, 0.5f, 1f, 0.5f, 0f), texture, 1e-6f)
    }
}
