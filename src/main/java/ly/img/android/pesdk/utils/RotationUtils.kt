package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Maps this rect, lying in an image of [width] x [height], into that image turned clockwise by
 * [rotation] degrees (a multiple of 90, may be negative).
 */
fun MultiRect.mapToRotatedSource(width: Int, height: Int, rotation: Int) {
    val l = left
    val t = top
    val r = right
    val b = bottom
    when (((rotation % 360) + 360) % 360) {
        90 -> set(height - b, l, height - t, r)
        180 -> set(width - r, height - b, width - l, height - t)
        270 -> set(t, width - r, b, width - l)
    }
}
