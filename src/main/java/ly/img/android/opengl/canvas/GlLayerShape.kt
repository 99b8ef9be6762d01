package ly.img.android.opengl.canvas

/**
 * A layer quad: vertex positions, texture coordinates of the layer and texture coordinates of the
 * backdrop below it.
 */
class GlLayerShape(vertices: FloatArray, isStatic: Boolean) : GlShape(
    arrayOf(ATTRIBUTE_POSITION, ATTRIBUTE_TEXTURE_COORDINATE, ATTRIBUTE_BACKGROUND_TEXTURE_COORDINATE),
    arrayOf(vertices, FILL_TEXTURE_DATA, FILL_TEXTURE_DATA),
    isStatic
) {
    /**
     * Each array needs at least 8 floats; only the first 8 are copied, as corners in strip order
     * left-top, left-bottom, right-top, right-bottom.
     */
    fun updateVerticesData(vertices: FloatArray, textureCords: FloatArray, backgroundTextureCords: FloatArray) {
        setAttributeData(0, vertices)
        setAttributeData(1, textureCords)
        setAttributeData(2, backgroundTextureCords)
    }
}
