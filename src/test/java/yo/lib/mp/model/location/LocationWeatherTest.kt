/*
 * Checks how a location's current weather and forecast are loaded from the loopback servers and
 * then judged: when current weather expires by its age and source, how nowcasting is joined in
 * front of a forecast and how temperatures are interpolated, and how the auto-updater retries
 * around network changes. Each test first puts the location's node on the server and loads its
 * info through select, then builds weather json with the small text helpers. It runs load tasks to
 * their end on the main looper and disposes the location at the end. LocationTests points the
 * servers at the loopback domain before each test and lets the location state finish saving after
 * it.
 */
package yo.lib.mp.model.location

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import server.LoopbackServers
import time.TimeUtil
import yo.lib.mp.model.location.LocationTests.json
import yo.lib.mp.model.location.LocationTests.manager
import yo.lib.mp.model.location.LocationTests.node
import yo.lib.mp.model.location.LocationTests.requests
import yo.lib.mp.model.location.LocationTests.run
import yo.lib.mp.model.location.LocationTests.waitFor
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class LocationWeatherTest {
    private val hour = 3600000L
    private val now = TimeUtil.nowGmt()

    @Before
    fun setUp() = LocationTests.setUp()

    @After
    fun tearDown() = LocationTests.tearDown()

    /**
     * Location.select needs the location's info already loaded, so the node is put on the server
     * and fetched first; the caller must dispose the returned location.
     */
    private fun select(id: String): Location {
        LoopbackServers.putLocation(node(id, "Place"))
        LocationInfoLoadTask(id).run()
        return Location(manager, "test").apply { select(id) }
    }

    /**
     * Quoted so that the formatted time drops into json text as a string value.
     */
    private fun time(t: Long) = "\"${TimeUtil.formatTime(t)}\""

    /**
     * A fragment without braces, so callers can splice it into an interval or weather object.
     */
    private fun moment(temperature: Number, precipitation: String = "no") =
        "\"temperature\":{\"value\":\"$temperature\"},\"sky\":{\"precipitation\":{\"mode\":\"$precipitation\"}}"

    /**
     * weather is appended inside the weather object and must start with a comma; more is appended
     * at the top level, as nowcasting is.
     */
    private fun putCurrent(id: String, updateTime: Long, weather: String = "", more: String = "") = LoopbackServers.putWeather(id, "current",
        json("""{"weather":{"updateTime":{"value":${time(updateTime)}},"provider":{"id":"metar"},"link":{"text":"METAR"},${moment(12.5)}$weather}$more}"""))

    @Test
    fun currentWeatherExpiresAfterThreeHoursEightWhenPresentationSafeAndEightyMinutesFromAPersonalStation() {
        val location = select("gn:600")
        val current = location.weather.current
        // Puts weather updated ageHours before now, loads it, and waits until the record carries
        // exactly that update time.
        fun download(ageHours: Double, weather: String = "") {
            val updateTime = now - (ageHours * hour).toLong()
            putCurrent("gn:600", updateTime, weather)
            current.loadWeatherTask(false, 0, true).run()
            waitFor { current.updateTime == updateTime }
        }
        download(2.0)
        assertFalse(current.isExpired())
        assertEquals(12.5f, current.weather.temperature.value)
        download(4.0)
        assertTrue(current.isExpired())
        // With this flag on, 4.5 hours is still fresh, although 4 hours expired without it.
        current.presentationSafeExpirationAge = true
        download(4.5)
        assertFalse(current.isExpired())
        current.presentationSafeExpirationAge = false
        // A station of type pws expires at 1.5 hours, although metar weather 2 hours old did not.
        download(1.5, ",\"station\":{\"id\":\"P1\",\"type\":\"pws\"}")
        assertTrue(current.isExpired())
        location.dispose()
    }

    @Test
    fun forecastHasNowcastingInFrontInterpolatesTemperatureAndCountsDays() {
        WeatherManager.setProviderId("current", "foreca-nowcasting")
        val location = select("gn:610")
        // Rounds now down to a 15-minute boundary, e.g. 10:07 becomes 10:00.
        val start = now - now % (15 * 60000)
        // Four 15-minute intervals from start, with temperatures 5, 6, 7 and 8.
        val nowcasting = (0 until 4).joinToString(",") {
            "{\"start\":${time(start + it * 15 * 60000)},\"end\":${time(start + (it + 1) * 15 * 60000)},${moment(5 + it)}}"
        }
        putCurrent("gn:610", now, more = ",\"nowcasting\":{\"provider\":{\"id\":\"foreca-nowcasting\"},\"interval\":[$nowcasting]}")
        val day = TimeUtil.getDayStart(now)
        // Fifteen 6-hour intervals from the day start, so 90 hours, with temperature 10 plus the
        // index; only index 5, 30 to 36 hours in, has rain.
        val intervals = (0 until 15).joinToString(",") {
            "{\"start\":${time(day + it * 6 * hour)},\"end\":${time(day + (it + 1) * 6 * hour)},${moment(10 + it, if (it == 5) "rain" else "no")}}"
        }
        LoopbackServers.putWeather("gn:610", "forecast", json("""{"weather":{"updateTime":{"value":${time(now)}},"provider":{"id":"yrno"},"intervals":{"interval":[$intervals]}}}"""))
        val weather = location.weather
        weather.current.loadWeatherTask(false, -1, false).run()
        weather.forecast.loadWeatherTask(false, -1, false).run()
        val forecast = weather.forecast
        waitFor { forecast.have() }
        // Set back before the asserts, so a failing assert does not leave the nowcasting provider
        // for later tests.
        WeatherManager.setProviderId("current", "default")
        assertEquals(listOf(15 * 60000L), forecast.forecastIntervals.take(4).map { it.end - it.start }.distinct())
        assertEquals(start + hour, forecast.forecastIntervals[4].start)
        // Interpolated between interval starts: 6 at 15 minutes and 7 at 30, so 20 minutes gives 6
        // + 5/15 = 6.333.
        assertEquals(6.333f, forecast.findTemperatureForGmt(start + 20 * 60000), 0.01f)
        // 51 hours lies between the starts at 48 hours (18) and 54 hours (19), so it gives 18.5.
        assertEquals(18.5f, forecast.findTemperatureForGmt(day + 51 * hour), 0.01f)
        assertTrue(checkNotNull(forecast.findWeatherForGmt(day + 31 * hour)).sky.precipitation.have())
        // The only rain is 30 to 36 hours after the day start, so it falls on the next day.
        assertFalse(forecast.checkPrecipitationToday())
        // 90 hours from the day start reach into a fourth day.
        assertEquals(4, forecast.findForecastDayCount())
        location.dispose()
    }

    private fun setConnected(connected: Boolean) {
        // Sets the active network, or none, and calls the registered callbacks, so listeners see
        // the change as they would from the platform.
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        manager.setActiveNetworkInfo(if (!connected) null else
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        manager.networkCallbacks.forEach { if (connected) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }
    }

    /** Waits for [condition] while the clock moves on, so that a retry timer started late still fires. */
    private fun advanceUntil(condition: () -> Boolean) {
        repeat(1500) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        }
        assertTrue("condition not met", condition())
    }

    /**
     * Moves the real clock and the looper clock on by the same time, so timers on either side
     * fire.
     */
    private fun sleepAndIdle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun updaterWaitsForTheNetworkRetriesByItsTableAndLeavesAFreshRecordAlone() {
        val location = select("gn:620")
        val current = location.weather.current
        val sent = { requests("request=current&location=gn:620") }
        // Waits until exactly count requests were sent and none is still loading.
        val attempts = { count: Int -> advanceUntil { sent() == count && !WeatherManager.isLoading("gn:620", "current", null) } }
        // The waits below are set against this table: one 3300 ms wait passes the first gap, a
        // second one falls short of the next gap, and 3000 ms more passes it.
        current.autoUpdater.setServerRetryIntervals(intArrayOf(3, 6))
        // Disconnected before the auto update is turned on, so the first request must wait for the
        // network.
        setConnected(false)
        current.isAutoUpdate = true
        // Only idles the main looper once, so that posted work runs before the check.
        waitFor { true }
        assertEquals(0, sent())
        setConnected(true)
        // The server has no current weather for gn:620 yet, so these attempts fail and the table
        // applies.
        attempts(1)
        sleepAndIdle(3300)
        attempts(2)
        sleepAndIdle(3300)
        assertEquals(2, sent())
        // Fresh weather is now on the server, so the next retry succeeds.
        putCurrent("gn:620", now)
        sleepAndIdle(3000)
        waitFor { current.have() }
        assertEquals(3, sent())
        // A drop and return of the network does not send a request while the record is fresh.
        setConnected(false)
        setConnected(true)
        waitFor { true }
        assertEquals(3, sent())
        current.isAutoUpdate = false
        location.dispose()
    }
}
