package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue

/**
 * The threads of the editor: the main thread, one worker for background tasks, and the GL render
 * thread.
 */
class ThreadUtils {

    /** A task for the main thread, see [runOnMainThread]. */
    abstract class MainThreadRunnable : Runnable

    /** A worker task; adding it replaces a still queued task of the same [name]. */
    abstract class ReplaceThreadRunnable(val name: String) : Runnable

    /** Runs queued tasks one by one in its own thread; a task of a queued name takes its place. */
    class WorkerThread : Thread("ImglyWorker") {
        private val tasks = LinkedHashMap<String, ReplaceThreadRunnable>()

        init {
            isDaemon = true
        }

        @Synchronized
        fun addTask(task: ReplaceThreadRunnable) {
            tasks[task.name] = task
            (this as Object).notifyAll()
        }

        @Synchronized
        private fun nextTask(): Runnable {
            while (tasks.isEmpty()) (this as Object).wait()
            val name = tasks.keys.first()
            return tasks.remove(name)!!
        }

        override fun run() {
            while (true) nextTask().run()
        }
    }

    /** The thread that owns the GL context of the preview and runs queued GL events in order. */
    class GlRenderThread : Thread("GlRenderThread") {
        private val events = LinkedBlockingQueue<Runnable>()

        init {
            isDaemon = true
        }

        fun queueEvent(event: Runnable) {
            events.add(event)
        }

        override fun run() {
            while (true) events.take().run()
        }
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private val workerThread by lazy { WorkerThread().apply { start() } }

        @JvmStatic
        val glRender by lazy { GlRenderThread().apply { start() } }

        /** Runs [runnable] now when called on the main thread, else posts it to the main looper. */
        @JvmStatic
        fun runOnMainThread(runnable: MainThreadRunnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
        }

        @JvmStatic
        fun getWorker(): WorkerThread = workerThread
    }
}
