package ly.img.android.opengl

import java.nio.IntBuffer

/**
 * Pixels as glReadPixels writes them with GL_RGBA/GL_UNSIGNED_BYTE: rows bottom-up, each int the
 * RGBA bytes in native (little endian) order.
 */
class GlRawBitmap(val width: Int, val height: Int) {
    val data = IntArray(width * height)
    val buffer: IntBuffer = IntBuffer.wrap(data)

    /** Writes the pixels as ARGB color ints with the rows top-down, as Bitmap expects them. */
    fun copyToBitmapBuffer(argb: IntArray) {
        // argb must hold at least width*height ints, or indexing throws.
        for (y in 0 until height) {
            // Output row y comes from row height-1-y: with height 4, row 0 reads row 3.
            val from = (height - 1 - y) * width
            val to = y * width
            for (x in 0 until width) {
                val pixel = data[from + x]
                // Swaps the red and blue bytes: ABGR read as int becomes ARGB.
                argb[to + x] = (pixel and 0xFF00FF00.toInt()) or
                    ((pixel and 0xFF) shl 16) or ((pixel ushr 16) and 0xFF)
            }
        }
    }
}
