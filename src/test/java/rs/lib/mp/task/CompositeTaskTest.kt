/*
 * Drives CompositeTask and ThrottledTask with EmptyTask children that are finished by hand.
 * Parallel children start together, SUCCESSIVE children start one after another, and a queued
 * child removed before its turn never starts. The composite sums child progress, takes the first
 * child error that isn't skipped and cancels the rest, and passes a retryable child error up to
 * its own error listeners. ThrottledTask runs at most its limit of submitted tasks at once,
 * starting the next in submission order as slots free.
 */
package rs.lib.mp.task

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsError

@RunWith(RobolectricTestRunner::class)
class CompositeTaskTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets fresh children.
     */
    private val a = EmptyTask()
    private val b = EmptyTask()
    private val c = EmptyTask()

    /**
     * Pumping the looper after each test runs any work that was posted but not yet run.
     */
    @After
    fun drain() = idle()

    private fun composite(vararg children: Task) = CompositeTask().apply { children.forEach { add(it) } }

    @Test
    fun parallelChildren() {
        val task = composite(a, b)
        val finishes = task.finishes()
        task.start()
        idle()
        assertTrue(a.isRunning && b.isRunning)
        a.done()
        b.done()
        assertTrue(task.isSuccess())
        // Both children finishing gives exactly one finish of the composite.
        assertEquals(1, finishes[0])
    }

    @Test
    fun successiveChildrenAddedInDoInit() {
        val task = object : CompositeTask() {
            override fun doInit() {
                // Children added inside doInit with SUCCESSIVE run in order. b starts as soon as a
                // is done, with no looper pass between.
                add(a, false, SUCCESSIVE)
                add(b, false, SUCCESSIVE)
            }
        }
        task.start()
        idle()
        assertTrue(a.isRunning && !b.isRunning)
        a.done()
        assertTrue(b.isRunning)
        b.done()
        assertTrue(task.isSuccess())
    }

    @Test
    fun removedQueuedChildIsNotStarted() {
        val task = CompositeTask()
        task.add(a, false, Task.SUCCESSIVE)
        task.add(b, false, Task.SUCCESSIVE)
        task.start()
        // b is removed while still queued behind a, so a's finish ends the composite without ever
        // starting b.
        task.remove(b)
        a.done()
        assertTrue(!b.isStarted && task.isSuccess())
    }

    @Test
    fun progressIsSummed() {
        val task = composite(a, b)
        task.start()
        idle()
        a.progress(3, 10)
        b.progress(5, 20)
        // Units and totals add across children: 3 + 5 = 8 of 10 + 20 = 30.
        assertEquals(8 to 30, task.units to task.totalUnits)
    }

    @Test
    fun childErrorFailsCompositeUnlessSkipped() {
        val task = CompositeTask()
        // a is added with the second argument true, so its error is passed over and the composite
        // keeps running. b's error then becomes the composite's own, and c is cancelled.
        task.add(a, true)
        task.add(b)
        task.add(c)
        val error = RsError("b")
        task.start()
        idle()
        a.errorFinish(RsError("a"))
        assertTrue(task.isRunning)
        b.errorFinish(error)
        assertSame(error, task.error)
        assertTrue(c.isCancelled)
    }

    @Test
    fun childErrorEventReachesParentForRetry() {
        val child = Flaky()
        child.userCanRetryAfterError = true
        val task = composite(child)
        // The listener marks the error handled and retries, so Flaky runs twice and the composite
        // ends in success.
        task.onErrorSignal.add { it.markHandled(); it.retryCallback!!.onRetry(true, false) }
        task.start()
        assertEquals(2, child.attempts)
        assertTrue(task.isSuccess())
    }

    @Test
    fun cancelStopsChildrenNotStartedYet() {
        val task = composite(a, b)
        task.start()
        // Cancelling before any looper pass cancels a and leaves b never running.
        task.cancel()
        idle()
        assertTrue(task.isCancelled && a.isCancelled && !b.isRunning)
    }

    @Test
    fun throttledTaskRunsAtMostNInOrder() {
        val d = EmptyTask()
        val task = ThrottledTask(2)
        listOf(a, b, c, d).forEach { task.submit(it) }
        val finishes = task.finishes()
        task.start()
        idle()
        // With a limit of 2, a and b run first. When b finishes, c takes its slot in submission
        // order while d waits.
        assertEquals(listOf(true, true, false, false), listOf(a, b, c, d).map { it.isRunning })
        b.done()
        assertEquals(listOf(true, false, true, false), listOf(a, b, c, d).map { it.isRunning })
        a.done()
        c.done()
        // d starts only after a and c finish, and the throttle stays running until d is done, then
        // finishes once.
        assertTrue(d.isRunning && task.isRunning)
        d.done()
        assertTrue(task.isSuccess())
        assertEquals(1, finishes[0])
    }
}
