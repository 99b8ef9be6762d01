package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Masks the image with a circle: outside it the background color, with a soft edge of the
 * gradient size in pixels. Positions are in the space of the chunk rect, taken relative to the
 * world rect's corner.
 */
class GlProgramCropMask : GlProgram(VERTEX_SHADER, FRAGMENT_HEAD + """
uniform vec4 u_chunkRect;
uniform float u_worldPerPixel;
uniform vec2 u_texSize;
uniform vec4 u_bgColor;
uniform vec2 u_startPosition;
uniform float u_size;
uniform float u_gradientSize;
void main() {
    vec2 uv = gl_FragCoord.xy / u_texSize;
    vec2 position = u_chunkRect.xy + vec2(uv.x, 1.0 - uv.y) * u_chunkRect.zw;
    float inside = clamp((u_size - distance(position, u_startPosition)) / (u_gradientSize * u_worldPerPixel) + 0.5, 0.0, 1.0);
    gl_FragColor = mix(u_bgColor, texture2D(u_image, v_texCoord), inside);
}
""") {
    private var worldLeft = 0f
    private var worldTop = 0f

    /** The chunk [chunk] is drawn into a target of [width] x [height] pixels; [world] sets the origin. */
    fun setChunkWorldCords(chunk: MultiRect, world: MultiRect, width: Int, height: Int) {
        // Stored so that setUniformStartPosition shifts the center by the same origin; call this
        // before it.
        worldLeft = world.left
        worldTop = world.top
        // The chunk's offset from the world corner and its size, as xy and zw.
        GLES20.glUniform4f(getUniform("u_chunkRect"), chunk.left - worldLeft, chunk.top - worldTop,
            chunk.right - chunk.left, chunk.bottom - chunk.top)
        // World units per target pixel, turning the gradient size in pixels into world units.
        // Example: a chunk 400 wide drawn into 200 pixels gives 2.
        GLES20.glUniform1f(getUniform("u_worldPerPixel"), (chunk.right - chunk.left) / width)
    }

    /** [color] as red, green, blue, alpha from 0 to 1. */
    fun setUniformBgColor(color: FloatArray) {
        GLES20.glUniform4f(getUniform("u_bgColor"), color[0], color[1], color[2], color[3])
    }

    fun setUniformTexSize(width: Int, height: Int) {
        GLES20.glUniform2f(getUniform("u_texSize"), width.toFloat(), height.toFloat())
    }

    /** The circle's radius. */
    fun setUniformSize(size: Float) {
        GLES20.glUniform1f(getUniform("u_size"), size)
    }

    fun setUniformGradientSize(size: Float) {
        GLES20.glUniform1f(getUniform("u_gradientSize"), size)
    }

    /** The circle's center, in the space of the chunk rect. */
    fun setUniformStartPosition(x: Float, y: Float) {
        // Shifted by the world corner of the last setChunkWorldCords call.
        GLES20.glUniform2f(getUniform("u_startPosition"), x - worldLeft, y - worldTop)
    }
}
