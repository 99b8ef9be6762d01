package ly.img.android.pesdk.utils

/**
 * A thread whose body loops while its [TerminableLoop] is alive and that can be stopped and joined.
 */
class TerminableThread(name: String, private val body: (TerminableLoop) -> Unit) : Thread(name) {
    private val loop = TerminableLoop()

    override fun run() = body(loop)

    /** True while the thread runs and has not been asked to end. */
    fun willStayRunning() = loop.isAlive && isAlive

    /** Asks the loop to end and waits for it, unless called from this thread itself. */
    fun terminateSync() {
        loop.isAlive = false
        if (currentThread() !== this) join()
    }
}
