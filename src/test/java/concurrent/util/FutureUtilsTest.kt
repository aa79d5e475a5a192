/*
 * Checks that the getOrNull extension on a Guava future returns the future's value when it
 * completed, and null both when it failed and when it was cancelled.
 */
package concurrent.util

import com.google.common.util.concurrent.Futures
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FutureUtilsTest {
    @Test
    fun getOrNullGivesTheValueOrNullOnFailure() {
        assertEquals("v", Futures.immediateFuture("v").getOrNull())
        assertNull(Futures.immediateFailedFuture<String>(IOException()).getOrNull())
        assertNull(Futures.immediateCancelledFuture<String>().getOrNull())
    }
}
