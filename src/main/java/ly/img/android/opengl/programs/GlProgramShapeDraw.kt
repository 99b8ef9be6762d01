package ly.img.android.opengl.programs

/** Draws the image as it is. */
class GlProgramShapeDraw : GlProgram(VERTEX_SHADER, FRAGMENT_HEAD + """
void main() {
    gl_FragColor = texture2D(u_image, v_texCoord);
}
""")
