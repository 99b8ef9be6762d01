package ly.img.android.opengl

import android.opengl.GLES20
import android.opengl.GLU
import android.util.Log

/** Logs the GL errors raised so far. */
object EGLLogWrapper {
    private const val TAG = "EGLLogWrapper"

    /** Reads and logs every pending GL error, so the error flags are clear afterwards. */
    @JvmStatic
    fun readGlError() {
        var error = GLES20.glGetError()
        // Several error flags can be pending at once.
        while (error != GLES20.GL_NO_ERROR) {
            // A new Throwable logs the stack where the errors were read.
            Log.e(TAG, "GL error 0x${Integer.toHexString(error)}: ${GLU.gluErrorString(error)}", Throwable())
            error = GLES20.glGetError()
        }
    }
}
