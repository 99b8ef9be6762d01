/*
 * Tests a touch event wrapper that maps raw motion events through a 2x scale and tracks gestures
 * across successive events. The tests feed the events in order, because each wrapped event is
 * judged against state left by earlier ones. Down, pointer down and pointer up events are
 * checkpoints that become the start of movement differences. Earlier taps decide click and
 * double-tap detection. Differences are read both from the screen event and from the transformed
 * event, where distances come out doubled.
 */
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransformedMotionEventTest {
    private val doubleSize = Transformation.permanent().apply { setScale(2f, 2f) }

    /**
     * Builds a MotionEvent with one finger pointer per x,y pair, with ids 0, 1 and so on, then
     * wraps it with the doubling transformation. The raw event is recycled right after wrapping,
     * yet the wrapper is still queried afterwards.
     */
    private fun obtain(action: Int, downTime: Long, time: Long, vararg xy: Float): TransformedMotionEvent {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1] } }
        val raw = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        return TransformedMotionEvent.obtain(raw, doubleSize).also { raw.recycle() }
    }

    /** Flags as a string: C checkpoint, R release, K click, D double tap, then the pointer count. */
    private fun TransformedMotionEvent.flags() = (if (isCheckpoint) "C" else "") + (if (isRelease) "R" else "") +
        (if (hasClicked()) "K" else "") + (if (hasDoubleTapped()) "D" else "") + pointerCount

    /**
     * Returns the x shift, y shift and scale since the last checkpoint, in screen units when
     * screen is true and in transformed units otherwise. The difference object is recycled after
     * its values are copied.
     */
    private fun TransformedMotionEvent.diff(screen: Boolean): FloatArray {
        val event = if (screen) screenEvent else this
        return event.obtainTransformDifference().let { floatArrayOf(it.xDiff, it.yDiff, it.scale).also { _ -> it.recycle() } }
    }

    @Test
    fun reportsCheckpointsAndDifferences() {
        assertEquals("C1", obtain(ACTION_DOWN, 0, 0, 10f, 10f).flags())
        obtain(ACTION_MOVE, 0, 50, 30f, 15f).apply {
            assertEquals("1", flags())
            assertArrayEquals(floatArrayOf(20f, 5f, 1f), diff(true), 0.001f)
            // The screen move from (10,10) to (30,15) is (20,5) and doubles to (40,10). The
            // position (30,15) becomes (60,30).
            assertArrayEquals(floatArrayOf(40f, 10f, 1f), diff(false), 0.001f)
            assertArrayEquals(floatArrayOf(60f, 30f), getPosition(0), 0.001f)
        }
        // This is a pointer down for pointer index 1, with the index shifted into the action's
        // high bits.
        val secondDown = ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT)
        assertEquals("C2", obtain(secondDown, 0, 60, 30f, 10f, 50f, 10f).flags())
        obtain(ACTION_MOVE, 0, 70, 20f, 20f, 60f, 20f).apply {
            assertEquals("2", flags())
            // The pointers spread from 20 apart (30 to 50) to 40 apart (20 to 60), giving scale 2.
            // Their midpoint moves from (40,10) to (40,20), giving a difference of (0,10).
            assertArrayEquals(floatArrayOf(0f, 10f, 2f), diff(true), 0.001f)
            assertArrayEquals(floatArrayOf(0f, 20f, 2f), diff(false), 0.001f)
        }
        // The lifted first pointer leaves the second one as the new start.
        assertEquals("C1", obtain(ACTION_POINTER_UP, 0, 80, 20f, 20f, 60f, 20f).flags())
        // The remaining pointer moves from (60,20) to (70,20), a shift of 10 along x.
        assertArrayEquals(floatArrayOf(10f, 0f, 1f), obtain(ACTION_MOVE, 0, 90, 70f, 20f).diff(true), 0.001f)
        assertEquals("R1", obtain(ACTION_UP, 0, 100, 70f, 20f).flags())
    }

    @Test
    fun detectsClickAndDoubleTap() {
        obtain(ACTION_DOWN, 1000, 1000, 5f, 5f)
        // A 100 ms tap that moved 1 px is a click, but not a double tap, since no click came
        // before it.
        assertEquals("RK1", obtain(ACTION_UP, 1000, 1100, 6f, 5f).flags())
        obtain(ACTION_DOWN, 1200, 1200, 7f, 5f)
        // This down comes 100 ms after the previous release and near the same spot, so its release
        // counts as a double tap.
        assertEquals("RKD1", obtain(ACTION_UP, 1200, 1250, 7f, 5f).flags())
        obtain(ACTION_DOWN, 1300, 1300, 7f, 5f)
        // A third quick tap is still a click, but it is not reported as another double tap.
        assertEquals("RK1", obtain(ACTION_UP, 1300, 1350, 7f, 5f).flags())
        // Moved too far, then held too long.
        obtain(ACTION_DOWN, 5000, 5000, 5f, 5f)
        // A 195 px move between down and up rules out a click.
        assertEquals("R1", obtain(ACTION_UP, 5000, 5050, 200f, 5f).flags())
        obtain(ACTION_DOWN, 6000, 6000, 5f, 5f)
        // A 1000 ms hold rules out a click even without movement.
        assertEquals("R1", obtain(ACTION_UP, 6000, 7000, 5f, 5f).flags())
    }
}
