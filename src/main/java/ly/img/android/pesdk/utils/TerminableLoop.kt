package ly.img.android.pesdk.utils

/**
 * The loop state handed to the body of a [TerminableThread]: run while [isAlive].
 */
class TerminableLoop {
    @Volatile
    var isAlive = true
        internal set
}
