/*
 * Blocks until the Guava future completes and returns its value, or null after a cancellation,
 * execution failure or interrupt is reported to ErrorLog; on an interrupt it also restores the
 * thread's interrupt flag.
 */
package concurrent.util

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import landscape.tasks.ErrorLog

fun <T> ListenableFuture<T>.getOrNull(): T? {
    var value: T? = null
    try {
        value = this.get()
    } catch (e: CancellationException) {
        ErrorLog.report(e)
    } catch (e: ExecutionException) {
        ErrorLog.report(e)
    } catch (e: InterruptedException) {
        ErrorLog.report(e)
        Thread.currentThread().interrupt()
    }
    return value
}
