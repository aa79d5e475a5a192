/*
 * Checks tasks that move work off the main thread. ThreadSwitchTask builds its target through a
 * TaskBuilder on the worker thread controller and mirrors the target's progress, result and error.
 * CoroutineTask runs doRun on AppEnvironment's coroutine scope and finishes on the main thread.
 * idleUntil pumps the main looper while background work completes. The tests also check that an
 * error raised in the body waits for the body to return, that cancelling an execution leaves other
 * queued work, and that a cancelled coroutine finishes once without error.
 */
package rs.lib.mp.task

import core.AppEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsError
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ThreadTaskTest {
    /**
     * Captured at construction, on the test thread that runs the main looper, to compare with the
     * threads that ran the work.
     */
    private val main = Thread.currentThread()
    private val fault = RsError("e")

    /**
     * Wraps a lambda as doRun with the task as receiver, so the body can call errorFinish and read
     * isFinished.
     */
    private class Body(val body: CoroutineTask.() -> Unit) : CoroutineTask(AppEnvironment.coroutineScope) {
        override fun doRun() = body()
    }

    /**
     * The builder leaves creating the target to the switch task; the thread recorded in the
     * target's doStart shows it runs off the main thread.
     */
    private fun onWorker(build: () -> Task) = ThreadSwitchTask(AppEnvironment.workerThreadController, object : TaskBuilder {
        override fun build() = build()
    })

    @After
    fun drain() = idle()

    @Test
    fun threadSwitchMirrorsWorkerTarget() {
        var thread: Thread? = null
        val task = onWorker {
            object : Task() {
                override fun doStart() {
                    thread = Thread.currentThread()
                    progress(1, 2)
                    done()
                }
            }
        }
        task.start()
        idleUntil { task.isFinished }
        assertTrue(task.isSuccess())
        // The target's progress of 1 of 2 shows on the switch task as units = 1.
        assertEquals(1, task.units)
        assertNotSame(main, thread)
    }

    @Test
    fun threadSwitchPassesTargetError() {
        val task = onWorker { object : Task() { override fun doStart() = errorFinish(fault) } }
        task.start()
        idleUntil { task.isFinished }
        assertSame(fault, task.error)
    }

    @Test
    fun coroutineRunsInBackgroundAndFinishesOnOwnerThread() {
        var runThread: Thread? = null
        var finishThread: Thread? = null
        val task = Body { runThread = Thread.currentThread() }
        task.onFinishSignal.add { finishThread = Thread.currentThread() }
        task.start()
        idleUntil { task.isFinished }
        assertTrue(task.isSuccess())
        assertNotSame(main, runThread)
        assertSame(main, finishThread)
    }

    @Test
    fun coroutineErrorIsHeldUntilBodyReturns() {
        var finishedInBody = true
        // errorFinish inside the body doesn't finish the task yet. The task finishes with that
        // error once the body returns.
        val task = Body { errorFinish(fault); finishedInBody = isFinished }
        task.start()
        idleUntil { task.isFinished }
        assertFalse(finishedInBody)
        assertSame(fault, task.error)
        val late = Body {}
        // With isAutoFinish off, returning from the body leaves the task open, and errorFinish
        // after the job completes finishes it at once.
        late.isAutoFinish = false
        late.start()
        idleUntil { late.execution.job.isCompleted }
        late.errorFinish(fault)
        assertTrue(late.isFinished)
        assertSame(fault, late.error)
    }

    @Test
    fun cancelledExecutionLeavesOtherQueuedWork() {
        var ran = false
        AppEnvironment.threadController.runLater { ran = true }
        // Cancelling an execution must not drop unrelated runLater work that is queued on the same
        // looper.
        TaskExecution(AppEnvironment.coroutineScope, object : TaskRunnable() {
            override fun doPrepare() {}
            override fun doExecute() {}
        }).cancel()
        idle()
        assertTrue(ran)
    }

    @Test
    fun cancelledCoroutineFinishesOnce() {
        val gate = CountDownLatch(1)
        // The latch holds the body inside doRun until after cancel, so cancellation arrives while
        // the body runs. Releasing the latch lets the job complete.
        val task = Body { gate.await() }
        val finishes = task.finishes()
        task.start()
        task.cancel()
        gate.countDown()
        idleUntil { task.execution.job.isCompleted }
        // The task ends as cancelled with no error, and the body's later return adds no second
        // finish.
        assertTrue(task.isCancelled)
        assertNull(task.error)
        assertEquals(1, finishes[0])
    }
}
