package ly.img.android.opengl.programs

/**
 * Lays the image out so that glReadPixels gives Bitmap's ARGB color ints directly: rows top-down,
 * bytes B, G, R, A (an ARGB int in little endian) and the color no longer premultiplied.
 */
class GlProgramPreparePNGData : GlProgram(VERTEX_SHADER, FRAGMENT_HEAD + """
void main() {
    vec4 color = texture2D(u_image, vec2(v_texCoord.x, 1.0 - v_texCoord.y));
    if (color.a > 0.0) color.rgb /= color.a;
    gl_FragColor = color.bgra;
}
""")
