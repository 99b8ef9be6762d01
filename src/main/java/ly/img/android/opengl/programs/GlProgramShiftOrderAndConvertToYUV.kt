package ly.img.android.opengl.programs

/**
 * Renders a chunk transposed and as JPEG's YCbCr (full range), for a target of chunkHeight x
 * chunkWidth: target x is the chunk row (top-down), target y the chunk column, so glReadPixels
 * gives one chunk column after the other. Each pixel holds Y, Cb, Cr, 1.
 */
class GlProgramShiftOrderAndConvertToYUV : GlProgram(VERTEX_SHADER, FRAGMENT_HEAD + """
const mat3 RGB_TO_YCBCR = mat3(
    0.299, -0.168736, 0.5,
    0.587, -0.331264, -0.418688,
    0.114, 0.5, -0.081312);
void main() {
    vec3 rgb = texture2D(u_image, vec2(v_texCoord.y, 1.0 - v_texCoord.x)).rgb;
    gl_FragColor = vec4(RGB_TO_YCBCR * rgb + vec3(0.0, 0.5, 0.5), 1.0);
}
""")
