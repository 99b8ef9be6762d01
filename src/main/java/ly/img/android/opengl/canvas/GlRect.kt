package ly.img.android.opengl.canvas

import android.opengl.GLES20
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A rectangle shape with texture coordinates, filling the viewport until a shape is set. */
class GlRect : GlShape(
    arrayOf(ATTRIBUTE_POSITION, ATTRIBUTE_TEXTURE_COORDINATE),
    arrayOf(FILL_VIEWPORT_VERTICES_DATA, FILL_TEXTURE_DATA),
    false
) {
    /**
     * Scratch for the 8 corner floats shared by every setter, so each call overwrites it.
     */
    private val points = FloatArray(8)

    /** Places [rect], mapped by [transformation], inside the chunk [region] drawn on the viewport. */
    fun setShape(rect: MultiRect, transformation: Transformation, region: MultiRect) {
        rect.getEdges(points)
        transformation.mapPoints(points)
        normalizeToVertexCords(points, region)
        setAttributeData(0, points)
    }

    /** Places [rect], given in pixels of a stage of that size, on the viewport showing the stage. */
    fun setShape(rect: MultiRect, stageWidth: Int, stageHeight: Int) {
        rect.getEdges(points)
        normalizeToVertexCords(points, 0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
        setAttributeData(0, points)
    }

    /** Places [rect], mapped by [transformation] into pixels of the current viewport. */
    fun setShapeInViewport(rect: MultiRect, transformation: Transformation) {
        // viewport[2] and viewport[3] are the width and height in pixels.
        val viewport = IntArray(4)
        // Reads the viewport current at this call, so set the target's viewport first.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        rect.getEdges(points)
        transformation.mapPoints(points)
        normalizeToVertexCords(points, 0f, 0f, viewport[2].toFloat(), viewport[3].toFloat())
        setAttributeData(0, points)
    }

    /**
     * Samples the part [rect] (in pixels, y down) of a texture of that size. A rect flipped
     * vertically (top below bottom) samples a bitmap texture upright.
     */
    fun setTexture(rect: MultiRect, textureWidth: Int, textureHeight: Int) {
        rect.getEdges(points)
        for (i in points.indices step 2) {
            // Example: with a 200 x 100 texture, the point (50, 25) becomes s = 0.25 and t = 0.75,
            // since t counts from the bottom.
            points[i] = points[i] / textureWidth
            points[i + 1] = 1f - points[i + 1] / textureHeight
        }
        setAttributeData(1, points)
    }
}
