package yo.lib.mp.model.location

import android.os.Looper
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import server.LoopbackServers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/** What the location tests share: the app's servers on the stand-in and its location state loaded. */
object LocationTests {
    val manager: LocationManager
        get() = YoModel.locationManager

    fun setUp() {
        // Set first, so that initYoServers sees the loopback domain.
        GeneralSettings.userRootDomain = LoopbackServers.rootDomain
        YoModel.initYoServers()
        restart()
    }

    /** Lets the saving of the location state end, so that no test leaves it half done. */
    fun tearDown() = waitFor { !manager.repository.writeTransactionTask.isRunning }

    /** Loads the location state from the options database, as the app's start does. */
    fun restart() {
        // Let any pending save end first, so it cannot overlap the read.
        tearDown()
        // The task is handed to the manager before it runs.
        LocationManagerLoadTask(manager).also { manager.setLoadTask(it) }.run()
        tearDown()
    }

    fun waitFor(condition: () -> Boolean) {
        // 1500 tries of 10 ms each give about 15 seconds, then a failing assertion.
        repeat(1500) {
            // Run the main looper's posted work before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met", condition())
    }

    /**
     * Starts the task and blocks until it is finished, then returns it for reading its results.
     */
    fun <T : Task> T.run(): T = also { start(); waitFor { isFinished } }

    fun json(text: String): JsonObject = checkNotNull(JsonUtil.parseObject(text))

    /** A location's "l" node with more fields given as json text. */
    fun node(id: String, name: String, more: String = ""): JsonObject =
        json("""{"id":"$id","name":"$name","e_time_zone":"0:00"${if (more.isEmpty()) "" else ",$more"}}""")

    /**
     * Counted under the list's lock, since requests arrive while the test runs.
     */
    fun requests(text: String): Int = synchronized(LoopbackServers.requests) { LoopbackServers.requests.count { text in it } }
}
