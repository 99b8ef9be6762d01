/*
 * Checks MultiRect geometry: centring a source size in a view to fit or fill it, capping a size,
 * mapping through a Transformation and its inverse, rounding out, resizing around an anchor,
 * reading edges, flipping, and remapping a rect between rotated image frames. Rects are compared
 * edge by edge with a small tolerance because mapping goes through float maths.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import ly.img.android.pesdk.utils.mapToRotatedSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiRectTest {
    /**
     * MultiRect is passed where a RectF is expected. The four edges are compared as one float
     * array with a 0.001 tolerance.
     */
    private fun assertRect(expected: RectF, actual: RectF) {
        assertArrayEquals(
            floatArrayOf(expected.left, expected.top, expected.right, expected.bottom),
            floatArrayOf(actual.left, actual.top, actual.right, actual.bottom), 0.001f
        )
    }

    @Test
    fun centeredRectFitsOrFillsTheView() {
        // A 512x512 source in a 1000x500 view without fill is limited by the height to 500x500.
        // setCenter then moves it to centre 600,300, giving x 350..850 and y 50..550.
        val fit = MultiRect.generateCenteredRect(MultiRect.obtain(), 512.0, 512.0, 1000f, 500f, false).setCenter(600f, 300f)
        assertRect(RectF(350f, 50f, 850f, 550f), fit)
        // With fill set, a 1:1 source must cover the whole 1000x500 view. It becomes 1000x1000,
        // centred on 500,250, so it spans y -250..750.
        assertRect(RectF(0f, -250f, 1000f, 750f), MultiRect.generateCenteredRect(MultiRect.obtain(), 1, 1, 1000, 500, true))
        // The 4000x2000 size is scaled down to 2048x1024, which keeps its 2:1 aspect within the
        // 2048 and 2000 limits.
        val capped = MultiRect.generateCenteredRect(4000f, 2000f, 2048.0, 2000.0)
        assertEquals(2048f, capped.width, 0.001f)
        assertEquals(1024f, capped.height, 0.001f)
    }

    @Test
    fun mapsThroughTransformationAndInverse() {
        // The transformations and the rect are obtained in this mark, so the single recycle at the
        // end returns them all.
        val mark = RecyclerMark.obtain()
        val t = Transformation.obtainIn(mark).apply {
            setRotate(90f)
            postScale(2f, 2f)
            postTranslate(100f, 0f)
        }
        // The expected scale is 2 despite the 90-degree rotation.
        assertEquals(2f, t.getScale(), 0.001f)
        // Rotate, scale, then shift: (10,20) becomes (-20,10), then (-40,20), then (60,20).
        // Likewise (30,60) ends at (-20,60), so the bounds are x -20..60 and y 20..60.
        val rect = MultiRect.obtainIn(mark, 10, 20, 30, 60).mapRectWith(t)
        assertRect(RectF(-20f, 20f, 60f, 60f), rect)
        // Mapping with the inverse restores the original bounds, since a 90-degree turn keeps the
        // rect axis-aligned.
        rect.mapRectWith(t.obtainInvertedIn(mark))
        assertRect(RectF(10f, 20f, 30f, 60f), rect)
        mark.recycle()
    }

    @Test
    fun roundsOutAndKeepsCenterOnResize() {
        val rect = MultiRect.obtain(0.2f, -0.7f, 10.1f, 10.9f)
        // Each edge moves outward: 0.2 to 0, -0.7 to -1, 10.1 to 11 and 10.9 to 11.
        rect.roundOut()
        assertRect(RectF(0f, -1f, 11f, 11f), rect)
        rect.set(0f, 0f, 400f, 300f)
        // With a null anchor the centre 200,150 is kept, so 300x300 spans x 50..350 and y 0..300.
        rect.setSize(300f, 300f, null)
        assertRect(RectF(50f, 0f, 350f, 300f), rect)
        // The given point 50,0 stays at the top-left, so 100x100 spans 50..150 by 0..100.
        rect.setSize(100f, 100f, floatArrayOf(50f, 0f))
        assertRect(RectF(50f, 0f, 150f, 100f), rect)
        // Edges come as x,y pairs in this order: left-top, left-bottom, right-top, right-bottom.
        val edges = rect.getEdges(FloatArray(8))
        assertArrayEquals(floatArrayOf(50f, 0f, 50f, 100f, 150f, 0f, 150f, 100f), edges, 0f)
        // After the flip, top holds the old bottom and is greater than bottom.
        rect.flipVertical()
        assertRect(RectF(50f, 100f, 150f, 0f), rect)
    }

    @Test
    fun mapsTileRequestBetweenRotations() {
        // A 400x300 image turned by 90 degrees is 300x400.
        val rect = MultiRect.obtain(10, 20, 110, 70)
        // A 90-degree turn in a 400x300 source maps x 10..110, y 20..70 to x 230..280, y 10..110.
        // The new left is 300 minus the old bottom, and the new top is the old left.
        rect.mapToRotatedSource(400, 300, 90)
        assertRect(RectF(230f, 10f, 280f, 110f), rect)
        // Mapping back with -90 and the swapped sides 300x400 restores the request.
        rect.mapToRotatedSource(300, 400, -90)
        assertRect(RectF(10f, 20f, 110f, 70f), rect)
        // At 180 degrees, x becomes 400 minus x (290..390) and y becomes 300 minus y (230..280).
        rect.mapToRotatedSource(400, 300, 180)
        assertRect(RectF(290f, 230f, 390f, 280f), rect)
    }
}
