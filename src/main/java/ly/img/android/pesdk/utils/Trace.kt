package ly.img.android.pesdk.utils

import android.util.Log

/**
 * Debug trace output, one line per call with the parts separated by spaces.
 */
object Trace {
    @JvmStatic
    fun out(tag: String, vararg parts: Any?) {
        Log.v(tag, parts.joinToString(" "))
    }
}
