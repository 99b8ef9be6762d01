/*
 * Compiles and links a shader program from a vertex source and a fragment source, in up to two
 * variants: a plain one and, when useDynamicInput is set, one whose sampler2D uniforms become
 * samplerExternalOES. The flag selects the variant at each call. use, the location lookups and
 * onRelease all work on the handle and location cache it selects. Subclasses build their fragment
 * source from FRAGMENT_HEAD and add uniform setters through getUniform.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlTexture

/**
 * A shader program drawing the texture `u_image` of a quad; compiled on first use. With
 * [useDynamicInput] the image is an external (OES) texture.
 */
abstract class GlProgram(private val vertexShader: String, private val fragmentShader: String) : GlObject() {
    /**
     * Index 0 holds the plain program and index 1 the external variant; 0 means that variant is
     * not linked yet.
     */
    private val handles = IntArray(2)
    /**
     * These are location caches for each variant; keys carry an a or u prefix, so an attribute and
     * a uniform with the same name stay apart.
     */
    private val locations = arrayOf(HashMap<String, Int>(), HashMap<String, Int>())

    var useDynamicInput = false

    private val variant get() = if (useDynamicInput) 1 else 0

    /**
     * It is created on the first blit; as a GlObject it is registered with the runWithGlContext
     * active at that moment.
     */
    private val blitShape by lazy { GlRect() }

    fun use() {
        if (handles[variant] == 0) {
            // The extension line is placed first, ahead of the precision block of FRAGMENT_HEAD.
            handles[variant] = link(if (useDynamicInput) {
                "#extension GL_OES_EGL_image_external : require\n" + fragmentShader.replace("sampler2D", "samplerExternalOES")
            } else fragmentShader)
        }
        GLES20.glUseProgram(handles[variant])
    }

    /**
     * This reads the handle of the current variant, so use must have run for that variant first; a
     * missing attribute gives -1, which is cached too.
     */
    fun getAttribute(name: String): Int = locations[variant].getOrPut("a$name") {
        GLES20.glGetAttribLocation(handles[variant], name)
    }

    protected fun getUniform(name: String): Int = locations[variant].getOrPut("u$name") {
        GLES20.glGetUniformLocation(handles[variant], name)
    }

    fun setUniformImage(texture: GlTexture) {
        texture.bindTexture(getUniform("u_image"), 0)
    }

    /** Draws the program over the whole viewport. */
    fun blitToViewPort() {
        blitShape.enable(this)
        blitShape.draw()
        blitShape.disable()
    }

    private fun link(fragment: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) throw IllegalStateException("Link failed: " + GLES20.glGetProgramInfoLog(program))
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) throw IllegalStateException("Compile failed: " + GLES20.glGetShaderInfoLog(shader))
        return shader
    }

    /**
     * Clearing the caches as well makes the next use link again and every location be queried
     * anew.
     */
    override fun onRelease() {
        handles.forEachIndexed { i, handle ->
            if (handle != 0) GLES20.glDeleteProgram(handle)
            handles[i] = 0
            locations[i].clear()
        }
    }

    companion object {
        const val VERTEX_SHADER = """
attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
void main() {
    gl_Position = a_position;
    v_texCoord = a_texCoord;
}
"""
        const val FRAGMENT_HEAD = """
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D u_image;
varying vec2 v_texCoord;
"""
    }
}
