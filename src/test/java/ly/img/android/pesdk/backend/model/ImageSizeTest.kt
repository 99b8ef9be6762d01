/*
 * Checks ImageSize under Robolectric. A 270-degree rotation swaps the reported width and height
 * while realWidth and realHeight keep the stored sides, the value survives a Parcel round trip
 * unchanged, and a zero side yields aspect 1.
 */
package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageSizeTest {
    @Test
    fun rotationSwapsSidesAndSurvivesParcel() {
        val size = ImageSize(400, 300, Bitmap.Config.RGB_565, 270)
        // With 270 degrees, 400x300 reports width 300 and height 400, while realWidth and
        // realHeight stay 400 and 300.
        assertEquals(listOf(300, 400, 400, 300), listOf(size.width, size.height, size.realWidth, size.realHeight))
        // The expected 0.75 is 300 over 400.
        assertEquals(0.75f, size.aspect)
        val parcel = Parcel.obtain()
        size.writeToParcel(parcel, 0)
        // Rewinding to position 0 lets CREATOR read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0)
        val copy = ImageSize.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(size, copy)
        assertEquals(size.toString(), copy.toString())
    }

    @Test
    fun zeroSizeHasAspectOne() {
        // With width 0 the expected aspect is 1, not 0 over 300.
        assertEquals(1f, ImageSize(0, 300).aspect)
    }
}
