package ly.img.android.opengl.canvas

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A quad drawn as a triangle strip of four corners in the order left-top, left-bottom, right-top,
 * right-bottom, as [MultiRect.getEdges] gives them. Each attribute holds 8 floats (4 points) in one vertex buffer.
 *
 * @param attributes the attribute names, each with its initial 8 floats
 * @param isStatic true if the data rarely changes after the first upload
 */
abstract class GlShape(private val attributes: Array<String>, initialData: Array<FloatArray>, private val isStatic: Boolean) : GlObject() {
    /**
     * Attribute i occupies floats i * 8 to i * 8 + 7, which is byte offset i * 8 * 4 in the vertex
     * buffer.
     */
    private val data = FloatArray(attributes.size * 8)
    /**
     * Direct and in native byte order, as glBufferData reads the floats straight from this memory.
     */
    private val buffer = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var bufferHandle = 0
    /**
     * True until the data is uploaded; every setAttributeData call sets it again.
     */
    private var isDirty = true
    private var program: GlProgram? = null

    init {
        // The initial arrays are copied, so later changes to the shared FILL_ arrays do not reach
        // this shape.
        initialData.forEachIndexed { i, values -> setAttributeData(i, values) }
    }

    protected fun setAttributeData(index: Int, values: FloatArray) {
        // Throws if values has fewer than 8 floats; any further floats are ignored.
        System.arraycopy(values, 0, data, index * 8, 8)
        isDirty = true
    }

    /** Uses the program and binds the shape's attributes to it. */
    fun enable(program: GlProgram) {
        program.use()
        // A handle of 0 means no buffer exists in this context yet, also after onRelease.
        if (bufferHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenBuffers(1, handles, 0)
            bufferHandle = handles[0]
            // A new buffer is empty, so the data must be uploaded even if it did not change.
            isDirty = true
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
        if (isDirty) {
            buffer.position(0)
            buffer.put(data).position(0)
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.size * 4, buffer,
                if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW)
            isDirty = false
        }
        attributes.forEachIndexed { i, name ->
            val location = program.getAttribute(name)
            // An attribute the shader does not use has location -1 and is skipped.
            if (location >= 0) {
                GLES20.glEnableVertexAttribArray(location)
                // Two tightly packed floats per vertex; the last argument is the byte offset of
                // attribute i in the bound buffer.
                GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, i * 8 * 4)
            }
        }
        // The attribute pointers keep referring to the buffer bound when they were set, so
        // unbinding here does not detach them.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // Kept so that disable turns off the arrays of this same program.
        this.program = program
    }

    fun draw() {
        // Four strip vertices give two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    fun disable() {
        program?.let { program ->
            attributes.forEach { name ->
                val location = program.getAttribute(name)
                if (location >= 0) GLES20.glDisableVertexAttribArray(location)
            }
        }
        program = null
    }

    override fun onRelease() {
        if (bufferHandle != 0) GLES20.glDeleteBuffers(1, intArrayOf(bufferHandle), 0)
        bufferHandle = 0
        // Forces an upload once a new buffer is created.
        isDirty = true
    }

    companion object {
        const val ATTRIBUTE_POSITION = "a_position"
        const val ATTRIBUTE_TEXTURE_COORDINATE = "a_texCoord"
        const val ATTRIBUTE_BACKGROUND_TEXTURE_COORDINATE = "a_backgroundTexCoord"

        /** The whole viewport in vertex coordinates. */
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

        /** The whole texture; GL texture rows run bottom-up, so the top corners have t = 1. */
        val FILL_TEXTURE_DATA = floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)

        /** Maps points given in the space of [region] (y down) to vertex coordinates of it. */
        fun normalizeToVertexCords(points: FloatArray, region: MultiRect) =
            normalizeToVertexCords(points, region.left, region.top, region.width, region.height)

        internal fun normalizeToVertexCords(points: FloatArray, left: Float, top: Float, width: Float, height: Float) {
            for (i in points.indices step 2) {
                // Example: with left 0 and width 200, x = 50 becomes -0.5. y is flipped, so top
                // maps to 1 and top + height to -1.
                points[i] = 2f * (points[i] - left) / width - 1f
                points[i + 1] = 1f - 2f * (points[i + 1] - top) / height
            }
        }

        /** Maps points given in the space of [region] (y down) to texture coordinates of a texture holding it. */
        fun normalizeToTextureCords(points: FloatArray, region: MultiRect) {
            for (i in points.indices step 2) {
                points[i] = (points[i] - region.left) / region.width
                // t counts up from the region's bottom, so region.top maps to 1 and region.bottom
                // to 0.
                points[i + 1] = (region.bottom - points[i + 1]) / region.height
            }
        }
    }
}
