/*
 * Holds shared helpers for the task tests in this package and checks the base Task lifecycle.
 * idle, idleMs and idleUntil pump Robolectric's main looper, the last with real sleeps for other
 * threads. finishes counts finish events, and Flaky fails once and succeeds on retry. The tests
 * pin the order of signals and finish callbacks, and that a task finishes at most once. They also
 * cover error listeners that retry or let the error finish, cancellation and disposal, skipping
 * doStart, and the timing of delay and timeout tasks on the looper's virtual clock.
 */
package rs.lib.mp.task

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.RsError
import java.util.concurrent.TimeUnit

/**
 * Runs all main-looper work that is due at the current virtual time, without advancing the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Advances the main looper's virtual clock by ms and runs whatever falls due, so delays and
 * timeouts are tested without real waiting.
 */
fun idleMs(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Runs main-thread work until [done] holds, giving other threads a bounded time. */
fun idleUntil(done: () -> Boolean) {
    // 300 rounds with a 10 ms sleep each give roughly 3 s of real time before failing.
    repeat(300) { idle(); if (done()) return; Thread.sleep(10) }
    fail("timed out")
}

/** Counts the finish events of this task. */
fun Task.finishes() = IntArray(1).also { n -> onFinishSignal.add { n[0]++ } }

/** Fails on its first attempt and succeeds when retried. */
class Flaky : Task() {
    var attempts = 0
    override fun doStart() = attempt()
    override fun doRetry(force: Boolean) = attempt()
    /**
     * The first attempt errors and every later one finishes, so a single retry succeeds with
     * attempts = 2.
     */
    private fun attempt() = if (++attempts == 1) errorFinish(RsError("e")) else done()
}

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    @After
    fun drain() = idle()

    @Test
    fun startProgressFinishOnce() {
        val task = EmptyTask()
        val events = mutableListOf<String>()
        task.onStartSignal.add { events += "start" }
        task.onProgressSignal.add { events += "progress ${it.units}/${it.totalUnits}" }
        task.onFinishSignal.add { events += "finish" }
        task.start()
        task.progress(1, 2)
        task.done()
        // The second done is ignored, so the log holds a single finish.
        task.done()
        assertEquals(listOf("start", "progress 1/2", "finish"), events)
        assertTrue(task.isSuccess())
    }

    @Test
    fun finishCallbacks() {
        val calls = mutableListOf<String>()
        // The expected order runs the task's block first, then onFinishCallback,
        // onFinishCallbackFun, runWhenFinished and whenFinishedOrNull. runWhenFinished on an
        // already finished task runs at once, and whenFinishedOrNull with null calls back at once
        // with true.
        val task = CallbackTask { calls += "block" }
        task.onFinishCallback = Task.FinishCallback { calls += "callback" }
        task.onFinishCallbackFun = { calls += "fun" }
        task.runWhenFinished { calls += "when" }
        Task.whenFinishedOrNull(task) { calls += "ok=$it" }
        task.start()
        task.runWhenFinished { calls += "after" }
        Task.whenFinishedOrNull(null) { calls += "null=$it" }
        assertEquals(listOf("block", "callback", "fun", "when", "ok=true", "after", "null=true"), calls)
    }

    @Test
    fun errorFinishesWithItsErrorAndLaterDoneKeepsIt() {
        val task = EmptyTask()
        val finishes = task.finishes()
        val error = RsError("e")
        task.start()
        task.errorFinish(error)
        // done after errorFinish keeps the first error and adds no second finish.
        task.done()
        assertSame(error, task.error)
        assertFalse(task.isSuccess())
        assertEquals(1, finishes[0])
    }

    @Test
    fun errorListenerRetries() {
        val task = Flaky()
        task.userCanRetryAfterError = true
        // markHandled keeps the error from finishing the task, and onRetry leads to doRetry, so
        // the second attempt succeeds with a single finish.
        task.onErrorSignal.add { it.markHandled(); it.retryCallback!!.onRetry(true, false) }
        val finishes = task.finishes()
        task.start()
        assertEquals(2, task.attempts)
        assertTrue(task.isSuccess())
        assertEquals(1, finishes[0])
    }

    @Test
    fun unhandledErrorEventFinishesAfterDispatch() {
        val task = EmptyTask()
        task.userCanRetryAfterError = true
        var finishedInListener = true
        // This listener doesn't mark the error handled. The task is still unfinished while the
        // error is dispatched and finishes with the error afterwards.
        task.onErrorSignal.add { finishedInListener = task.isFinished }
        task.start()
        task.errorFinish(RsError("e"))
        assertFalse(finishedInListener)
        assertTrue(task.isFinished && task.error != null)
    }

    @Test
    fun cancelAndDispose() {
        val task = EmptyTask()
        val finishes = task.finishes()
        task.start()
        task.cancel()
        // A second cancel changes nothing, and the finish count stays at one. dispose on a running
        // task also cancels and finishes it.
        task.cancel()
        assertTrue(task.isCancelled && task.isFinished && !task.isSuccess())
        assertEquals(1, finishes[0])
        val disposed = EmptyTask()
        disposed.start()
        disposed.dispose()
        assertTrue(disposed.isCancelled && disposed.isFinished)
    }

    @Test
    fun unneededTaskFinishesWithoutDoStart() {
        val task = object : Task() {
            // doNeed returning false finishes the task as a success, and doStart fails the test if
            // it is ever called.
            override fun doNeed() = false
            override fun doStart() = fail()
        }
        task.start()
        assertTrue(task.isSuccess())
    }

    @Test
    fun delayTask() {
        val task = DebugDelayTask(100)
        task.start()
        // 99 ms of virtual time is one short of the 100 ms delay, and the next 1 ms finishes it.
        idleMs(99)
        assertFalse(task.isFinished)
        idleMs(1)
        assertTrue(task.isSuccess())
    }

    @Test
    fun timeoutChildTask() {
        val child = EmptyTask()
        val task = TimeoutChildTask(100, child)
        val finishes = task.finishes()
        task.start()
        // The child finishing before the timeout finishes the parent without timedOut, and the
        // later timer adds no second finish.
        child.done()
        idleMs(200)
        assertTrue(task.isSuccess() && !task.timedOut)
        assertEquals(1, finishes[0])
        val slow = EmptyTask()
        val timed = TimeoutChildTask(100, slow)
        timed.start()
        idleMs(100)
        // On timeout the task succeeds with timedOut set and leaves the child running, unless
        // cancelChildOnTimeout is set, which cancels it.
        assertTrue(timed.isSuccess() && timed.timedOut && slow.isRunning)
        val dropped = EmptyTask()
        val cancelling = TimeoutChildTask(100, dropped)
        cancelling.cancelChildOnTimeout = true
        cancelling.start()
        idleMs(100)
        assertTrue(cancelling.isSuccess() && dropped.isCancelled)
    }

    @Test
    fun timeoutChildTaskPassesErrorAndCancel() {
        val child = EmptyTask()
        val task = TimeoutChildTask(100, child)
        val error = RsError("e")
        task.start()
        // A child error becomes the parent's own error, and cancelling the parent cancels its
        // child.
        child.errorFinish(error)
        assertSame(error, task.error)
        val other = EmptyTask()
        val cancelled = TimeoutChildTask(100, other)
        cancelled.start()
        cancelled.cancel()
        assertTrue(other.isCancelled)
    }
}
