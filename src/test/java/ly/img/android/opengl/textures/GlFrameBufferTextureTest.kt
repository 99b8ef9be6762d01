/*
 * Checks the sizes of copies taken from a frame buffer texture, and the pixel order GlRawBitmap
 * hands to an ARGB bitmap buffer.
 */
package ly.img.android.opengl.textures

import ly.img.android.opengl.GlRawBitmap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlFrameBufferTextureTest {

    @Test
    fun copiesTakeTheTextureOrWindowSize() {
        val texture = GlFrameBufferTexture()
        // Taking the size of a 7 × 5 texture gives copyToRaw one int per pixel, 35 in all, while
        // copyToBitmap returns just the 3 × 2 window.
        texture.changeSize(GlFrameBufferTexture(7, 5))
        val raw = texture.copyToRaw()
        assertEquals(7 to 5, raw.width to raw.height)
        assertEquals(35, raw.data.size)
        val bitmap = texture.copyToBitmap(2, 1, 3, 2)
        assertEquals(3 to 2, bitmap.width to bitmap.height)
    }

    @Test
    fun rawBitmapGivesArgbRowsTopDown() {
        val raw = GlRawBitmap(2, 2)
        // Bottom row first, each int the bytes R, G, B, A in little endian.
        raw.data[0] = 0xFF030201.toInt(); raw.data[1] = 0x80060504.toInt()
        raw.data[2] = 0x40090807; raw.data[3] = 0x000C0B0A
        val argb = IntArray(4)
        raw.copyToBitmapBuffer(argb)
        // Rows swap to top first, and bytes R, G, B, A become one ARGB int: 0x40090807 turns into
        // 0x40070809.
        assertArrayEquals(intArrayOf(0x40070809, 0x000A0B0C, 0xFF010203.toInt(), 0x80040506.toInt()), argb)
    }
}
