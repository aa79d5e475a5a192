package core

import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.lib.mp.thread.ThreadController

/**
 * The app's threads and clock. The main thread controller runs on Android's main looper, the
 * worker controller on a thread of its own; any other looper thread gets a controller on demand.
 */
object AppEnvironment {
    /**
     * One controller for each looper, kept for the life of the app.
     */
    private val controllers = HashMap<Looper, ThreadController>()
    private var worker: ThreadController? = null

    /** The scope that coroutine tasks run in. */
    @JvmStatic
    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The main thread's controller. */
    @JvmStatic
    val threadController: ThreadController
        get() = forLooper(Looper.getMainLooper())

    /** The background worker thread's controller. */
    @JvmStatic
    val workerThreadController: ThreadController
        /**
         * Synchronized so that two threads can't start two worker threads.
         */
        @Synchronized get() {
            val current = worker
            // A disposed controller is replaced by a new thread with its own controller.
            if (current != null && !current.isDisposed()) return current
            val thread = HandlerThread("worker")
            thread.start()
            return forLooper(thread.looper).also { worker = it }
        }

    /** The controller of the calling thread, or null when the thread has no looper. */
    @JvmStatic
    fun threadControllerOrNull(): ThreadController? = Looper.myLooper()?.let { forLooper(it) }

    @JvmStatic
    fun defaultThreadController(): ThreadController = threadController

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    /** The seed of the random choices of the landscape's actors. */
    fun randomSeed(): Long = currentTimeMs()

    /**
     * Recomputed on each read, so two reads can differ.
     */
    val randomSeed: Long
        get() = randomSeed()

    /**
     * Synchronized because the main, worker and other threads may ask at the same time.
     */
    @Synchronized
    private fun forLooper(looper: Looper): ThreadController {
        return controllers.getOrPut(looper) { ThreadController(looper, looper.thread.name) }
    }
}

/** The thread controller of the current thread's looper, if it has one. */
fun threadController(): ThreadController? = AppEnvironment.threadControllerOrNull()
