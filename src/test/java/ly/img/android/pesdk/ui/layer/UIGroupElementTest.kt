/*
 * Tests a group of UI elements under a 2x scale transformation. Two dots sit 100 local units
 * apart, and the tests check which dot a screen point picks, that a size set on the group reaches
 * its onSize doubled, and that contrast and drawing are passed to the children. JUnit creates a
 * new test instance for each test method, so each test starts from a fresh group.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UIGroupElementTest {
    /**
     * A 10 by 10 element centred on its position by a half pivot. It counts its onDraw calls so
     * the draw test can see which children were drawn.
     */
    class Dot(x: Float) : TouchableUIElement() {
        var drawn = 0

        init {
            setSize(10f, 10f)
            getRelativePivot().fill(.5f)
            setPosition(x, 0f)
            touchTolerance = 25f
        }

        override fun onDraw(canvas: Canvas) {
            drawn++
        }
    }

    class Group : UIGroupElement() {
        var size = listOf<Float>()
        /**
         * Records the size the group hands on, so the test can compare it with the requested size
         * times the group's scale.
         */
        override fun onSize(width: Float, height: Float) {
            size = listOf(width, height)
        }
    }

    private val near = Dot(0f)
    private val far = Dot(100f)
    private val group = Group().apply {
        setTransformation(Transformation.permanent().apply { setScale(2f, 2f) })
        elements += listOf(near, far)
    }

    @Test
    fun touchedElementIsNearestWithinTolerance() {
        // Screen x 30 is local x 15, 10 local units (20 px) from the near dot.
        assertSame(near, group.getTouchedElement(30f, 0f))
        // Screen x 50 is 40 px from the near dot, the nearest one, but outside its tolerance.
        assertNull(group.getTouchedElement(50f, 0f))
        // An empty group finds no element, here through the FloatArray overload.
        assertNull(Group().getTouchedElement(floatArrayOf(0f, 0f)))
    }

    @Test
    fun passesSizeContrastAndDrawToChildren() {
        group.setSize(50f, 30f)
        // A requested size of 50 by 30 under scale 2 arrives as 100 by 60.
        assertEquals(listOf(100f, 60f), group.size)
        group.makeContrastTo(Color.RED)
        assertEquals(listOf(Color.RED, Color.RED), group.elements.map { it.contrastColor })
        group.resetContrast()
        assertEquals(listOf(null, null), group.elements.map { it.contrastColor })
        // Only the far dot is hidden, so the draw pass should leave the near dot at one draw and
        // the far dot at none.
        far.isVisible = false
        group.draw(Canvas())
        assertEquals(listOf(1, 0), listOf(near.drawn, far.drawn))
    }
}
