/*
 * Builds a StateHandler with a 100 × 100 crop fitted into a 200 × 200 preview and records
 * EditorShowState events. Synthetic touches and a recording canvas are then fed to
 * ColorPipetteUILayer. The tests cover placing the pipette from the image rect, by tap and by
 * relative drag, and clamping to bounds. They also cover smoothing the color taken from a 3 × 3
 * preview, and drawing only in edit mode with the stroke color chosen by luminance.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorPipetteUILayerTest {
    private val handler = StateHandler(SettingsList())
    private val state = handler.getStateModel(ColorPipetteState::class.java)
    private val layer: ColorPipetteUILayer
    private val events = ArrayList<String>()

    init {
        handler.getStateModel(TransformSettings::class.java).setCropRect(RectF(0f, 0f, 100f, 100f))
        handler.getStateModel(EditorShowState::class.java).apply {
            setPreviewSize(0, 0, 200, 200)
            fitImageToStage(false)
            addCallback { events.add(it) }
        }
        layer = ColorPipetteUILayer(handler)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val raw = MotionEvent.obtain(time, time, action, x, y, 0)
        // Each raw event is wrapped for the layer and recycled right after.
        layer.onMotionEvent(TransformedMotionEvent.obtain(raw, Transformation.permanent()))
        raw.recycle()
    }

    private fun position() = floatArrayOf(state.positionX, state.positionY)

    private fun withColor(color: Int) {
        // A 3 × 3 preview with the given color only at the centre, index 4, and red around it.
        state.setPreview(IntArray(9) { if (it == 4) color else Color.RED }, 3, 3)
        state.takeColorFromPreview()
    }

    /**
     * Records draw calls instead of pixels: the paint color of each line and the number of
     * circles.
     */
    private class Recorder : Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
        val lineColors = ArrayList<Int>()
        var circles = 0
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lineColors.add(paint.color)
        }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            circles++
        }
    }

    private fun draw() = Recorder().also { layer.onDrawUI(it) }

    @Test
    fun placesThePipetteByTapAndHalfWayDragInsideTheVisibleImage() {
        layer.setImageRect(Rect(0, 0, 100, 60))
        assertArrayEquals(floatArrayOf(50f, 30f), position(), 0f)
        layer.setImageRect(Rect(0, 0, 10, 10))
        // The first image rect centres the pipette at (50, 30); a later rect leaves an already set
        // position alone.
        assertArrayEquals(floatArrayOf(50f, 30f), position(), 0f)

        touch(MotionEvent.ACTION_DOWN, 20f, 40f)
        touch(MotionEvent.ACTION_UP, 20f, 40f)
        // A tap places the pipette at the touch point.
        assertArrayEquals(floatArrayOf(20f, 40f), position(), 0f)

        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // Clears the color flag so the move's own flag can be checked.
        state.getAndRemoveColorDirtyFlag()
        val redraws = events.count { it == EditorShowState.Event.UI_OVERLAY_INVALID }
        touch(MotionEvent.ACTION_MOVE, 140f, 100f)
        // The drag aims at the start plus the finger's travel, 20 + 40 = 60, and each move goes
        // half the way there: 20 → 40.
        assertArrayEquals(floatArrayOf(40f, 40f), position(), 0f)
        assertTrue(state.getAndRemoveColorDirtyFlag())
        // One overlay redraw for the move.
        assertEquals(redraws + 1, events.count { it == EditorShowState.Event.UI_OVERLAY_INVALID })
        touch(MotionEvent.ACTION_MOVE, 140f, 100f)
        // The same finger position halves the rest again: 40 → 50.
        assertArrayEquals(floatArrayOf(50f, 40f), position(), 0f)
        touch(MotionEvent.ACTION_MOVE, 1000f, -500f)
        // The aim (920, −560) is clamped to (199, 0), and halving from (50, 40) gives (124.5, 20).
        assertArrayEquals(floatArrayOf(124.5f, 20f), position(), 0f)
        touch(MotionEvent.ACTION_UP, 1000f, -500f)

        touch(MotionEvent.ACTION_DOWN, 500f, -30f)
        touch(MotionEvent.ACTION_UP, 500f, -30f)
        // A tap outside goes straight to the clamped bound, with no halving.
        assertArrayEquals(floatArrayOf(199f, 0f), position(), 0f)
    }

    @Test
    fun takesTheCenterColorAndSmoothsTowardTheCenter() {
        withColor(Color.WHITE)
        assertEquals(Color.WHITE, state.color)
        // After the take, the smooth color is mid grey.
        assertEquals(Color.rgb(128, 128, 128), state.smoothColor)
        var steps = 1
        // Each update moves halfway toward the preview's centre, rounding toward it: 128 → 192 →
        // 224 → 240 → 248 → 252 → 254 → 255.
        while (state.smoothColor != Color.WHITE && steps < 20) {
            state.updateSmoothColor()
            steps++
        }
        assertEquals(8, steps)
        // steps counts the take as 1, so 8 means seven updates, with seven PREVIEW_DIRTY events
        // over that time.
        assertEquals(7, events.count { it == EditorShowState.Event.PREVIEW_DIRTY })

        state.setPreview(IntArray(9) { Color.BLACK }, 3, 3)
        state.updateSmoothColor()
        assertEquals(Color.WHITE, state.color)
        // The smooth color follows the new black centre, 255 halving to 127, while color stays
        // white until taken again.
        assertEquals(Color.rgb(127, 127, 127), state.smoothColor)
    }

    @Test
    fun drawsOnlyInEditModeWithStrokesSwitchingByLuminanceWithHysteresis() {
        withColor(Color.WHITE)
        // Outside edit mode nothing is drawn.
        assertEquals(0, draw().circles)
        state.setInEditMode(true)
        // Translucent black and white stroke colors.
        val dark = 0x66000000
        val light = 0x66ffffff
        draw().apply {
            // Each draw gives four circles and four lines, dark on a white color.
            assertEquals(4, circles)
            assertEquals(List(4) { dark }, lineColors)
        }
        withColor(Color.rgb(128, 128, 128))
        // Mid grey keeps the dark stroke used last.
        assertEquals(List(4) { dark }, draw().lineColors)
        withColor(Color.BLACK)
        // Black switches the strokes to light.
        assertEquals(List(4) { light }, draw().lineColors)
        withColor(Color.rgb(128, 128, 128))
        // The same mid grey now stays light, so the switch depends on the previous stroke as well
        // as on luminance.
        assertEquals(List(4) { light }, draw().lineColors)
    }
}
