/*
 * Runs the fragment's test controller against loopback servers. The weather test queues nothing
 * until DebugFlags.testMode is on; after that each run loads the current weather of the next of
 * two ids as a main panel task. The location test fails once because the server lacks the
 * location, then retries. The page openers start the guide in debug mode, the store and comments
 * pages, and a landscape in the organizer panel. LocationTests supplies setup, JSON builders,
 * request counts and waitFor.
 */
package app.host.main

import android.view.View
import core.DebugFlags
import guide.AndroidGuideController
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import server.LoopbackServers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationTests
import yo.lib.mp.model.location.LocationTests.json
import yo.lib.mp.model.location.LocationTests.node
import yo.lib.mp.model.location.LocationTests.requests
import yo.lib.mp.model.location.LocationTests.waitFor
import time.TimeUtil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class TestControllerTest {
    /**
     * Lazy, so the activity is only built on first use inside a test, after setUp has run.
     */
    private val activity by lazy { Robolectric.buildActivity(HostActivity::class.java).setup().get() }
    private val fragment by lazy { activity.getFragment() }

    @Before
    fun setUp() = LocationTests.setUp()

    @After
    fun tearDown() {
        // testMode is switched off after every test so it does not carry into the next one.
        DebugFlags.testMode = false
        LocationTests.tearDown()
    }

    /**
     * Counts log entries whose message equals text exactly, so waits can require a given number of
     * occurrences.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg == text }

    @Test
    fun weatherTestLoadsTheNextIdEachRunAndLocationTestRetriesAfterAnError() {
        val tests = fragment.testController
        tests.runWeatherTest()
        assertTrue(fragment.mainPanel.tasks.isEmpty())
        DebugFlags.testMode = true
        // The update time is now, formatted and quoted so it can be dropped into the JSON below.
        val time = "\"${TimeUtil.formatTime(TimeUtil.nowGmt())}\""
        for ((id, temperature) in listOf("gn:3143256" to "12.5", "gn:3143257" to "-3")) {
            LoopbackServers.putWeather(id, "current", json("""{"weather":{"updateTime":{"value":$time},"provider":{"id":"metar"},"temperature":{"value":"$temperature"}}}"""))
        }
        // The two runs load the two ids in turn. Each temperature is logged once: "12.5" as
        // tem=12.5 and "-3" as tem=-3.0. Each run leaves one task on the panel.
        tests.runWeatherTest()
        tests.runWeatherTest()
        waitFor { logged("current.loadWeatherTask.onFinish()") == 2 }
        assertEquals(listOf(1, 1), listOf(logged("tem=12.5"), logged("tem=-3.0")))
        assertEquals(2, fragment.mainPanel.tasks.size)

        // The server knows the location only after the first try; the repeater tries again.
        tests.runLocationTest()
        waitFor { ShadowLog.getLogs().any { "no location gn:1608258" in it.msg } }
        LoopbackServers.putLocation(node("gn:1608258", "Bangkok"))
        // Idles the main looper for up to a second on each check, so the retry posted there can
        // run before the cache is read.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); LocationInfoCache.getOrNull("gn:1608258") != null }
        assertEquals("Bangkok", LocationInfoCache.get("gn:1608258").name)
        // Two requests reach the server for this id: the one that failed and the retry.
        assertEquals(2, requests("id=gn%3A1608258"))
    }

    @Test
    fun pagesOpenTheGuideTheStoreTheCommentsAndTheLandscapeInThePanel() {
        val tests = fragment.testController
        tests.openGuide()
        val guide = (fragment.mainPanel.getGuideController() as AndroidGuideController).requests.single()
        // The guide controller received exactly one request, with debug, show-all and restart all
        // set.
        assertEquals(listOf(true, true, true), listOf(guide.isDebug, guide.showsAll, guide.restarts))
        // Runs each opener and reads the data uri of the activity it started: the store page
        // first, then the comments page.
        val started = listOf(tests::openAppPage, tests::openCommentsPage).map { it(); shadowOf(activity).nextStartedActivity.data.toString() }
        val landscape = "http://landscape.${YoModel.rootDomain}/l/"
        assertEquals("market://details?id=com.example.ocean", started[0])
        assertTrue(started[1].startsWith(landscape + "634#commento-"))
        tests.openLandscapeScroll()
        val (id, options) = fragment.mainPanel.pages.single()
        // The landscape page is id 2866 under the landscape root. Its options scroll to that same
        // id and to the middle, and the organizer container becomes visible.
        assertEquals(landscape + "2866" to mapOf("extra_scroll_to_landscape" to id, "extra_scroll_to_middle" to true), id to options)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.landscape_organizer_container).visibility)
    }
}
