/*
 * Tests the weather model against a loopback weather server: the cache in memory and on disk,
 * re-download only when stale, shared concurrent loads, offline and timeout failures, parsing of
 * forecasts, nowcasting and alerts, and provider choice. The helpers build requests and server
 * answers stamped relative to the current GMT time, so freshness checks behave the same on every
 * run. Methods run in name order, so the purge test, whose name sorts first, runs first. Every
 * test is bracketed by startModel and settleModel so no weather-cache save spills into the next.
 */
package yo.lib.mp.model

import android.content.Context
import android.net.ConnectivityManager
import core.AppContext
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.json.JsonUtil
import server.LoopbackServers
import time.TimeUtil
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

/** The first test is the first to save the weather cache in its process: it sees the day's purge. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WeatherTest {
    /**
     * A getter, so each use asks WeatherManager for its current cache.
     */
    private val cache get() = WeatherManager.getCache()

    @Before
    fun setUp() = startModel()

    @After
    fun tearDown() = settleModel()

    /**
     * Formats now plus the given hours. For example, time(-30) is 30 × 3600000 ms earlier; the
     * Long factor keeps the product from overflowing Int.
     */
    private fun time(hours: Int) = TimeUtil.formatTime(TimeUtil.nowGmt() + hours * 3600000L)

    /**
     * Builds a current-weather answer updated now from provider metar. The more text is spliced
     * after the weather object, inside the outer braces. It must therefore start with a comma and
     * can add sibling keys such as alertReport or nowcasting.
     */
    private fun record(temperature: Int, more: String = "") = JsonUtil.parseObject(
        """{"weather":{"updateTime":{"value":"${time(0)}"},"provider":{"id":"metar"},"temperature":{"value":$temperature}}$more}""",
    )!!

    /**
     * clientItem "app" is what appears as citem=app in the URL checked by the download test.
     */
    private fun request(locationId: String, requestId: String = "current") =
        YoModel.locationManager.createWeatherRequest(locationId, requestId).apply { clientItem = "app" }

    /**
     * Counts only weather requests, those whose URL contains index.pl, so other traffic does not
     * disturb before-and-after counts.
     */
    private fun serverRequests() = LoopbackServers.requests.count { it.contains("index.pl") }

    /**
     * A record downloaded two days ago is dropped when the cache saves after the fresh gn:10
     * download. The saved file is named id_request_provider.json with the numeric id. After memory
     * is cleared, the load task reads the file back and puts it into memory, so getRecord returns
     * the same instance.
     */
    @Test
    fun aCacheKeepsRecordsInMemoryAndOnDiskAndPurgesOldOnes() {
        val old = CurrentWeatherRecord("gn:1", "current", "metar")
        old.setSuccessfulDownloadTime(TimeUtil.nowGmt() - 2 * TimeUtil.DAY_MS)
        old.setDownloadTime(TimeUtil.nowGmt() - 2 * TimeUtil.DAY_MS)
        cache.putRecord(old)
        var saved: YoModelSaveWatcher.Delta? = null
        YoModel.saveWatcher.onSaveFinish.add { saved = it }
        LoopbackServers.putWeather("gn:10", "current", record(12))
        assertTrue(WeatherLoadTask(request("gn:10")).run().isSuccess())
        // Purge and file are checked only after a save whose delta covers the weather cache.
        idleUntil { saved?.weatherCache == true }
        assertNull(cache.getRecord(request("gn:1"), false))
        assertTrue(File(WeatherManager.getWeatherCachePath(), "10_current_metar.json").isFile)
        cache.clearMemory()
        val loaded = WeatherCacheRecordLoadTask(request("gn:10")).run().record as CurrentWeatherRecord
        assertEquals(12f, loaded.weather.temperature.value)
        assertSame(loaded, cache.getRecord(request("gn:10"), false))
    }

    /**
     * A second load while the record is fresh makes no request. Moving the successful download
     * time an hour back makes the third load go to the server again. The URL must carry the
     * request, the location, the client, build, version and citem parameters.
     */
    @Test
    fun weatherIsDownloadedOnceWhileFreshAndAgainWhenStale() {
        LoopbackServers.putWeather("gn:11", "current", record(5))
        val count = serverRequests()
        assertTrue(WeatherLoadTask(request("gn:11")).run().isSuccess())
        val url = LoopbackServers.requests.last()
        // The URL is passed as the failure message so a mismatch shows what was actually sent.
        assertTrue(url, url.contains("request=current&location=gn:11&") && url.contains("&client=android&build=1.0&version=4&citem=app&cid="))
        WeatherLoadTask(request("gn:11")).run()
        assertEquals(count + 1, serverRequests())
        val record = cache.getRecord(request("gn:11"), false) as CurrentWeatherRecord
        assertEquals(5f, record.weather.temperature.value)
        record.setSuccessfulDownloadTime(TimeUtil.nowGmt() - 3600000L)
        WeatherLoadTask(request("gn:11")).run()
        assertEquals(count + 2, serverRequests())
    }

    /**
     * Two identical loads started before either finishes share one download: isLoading is true and
     * the server sees one request. gn:13 has no answer on the server, so its load fails with id
     * "error". The cache still keeps a record that carries the error.
     */
    @Test
    fun identicalLoadsShareOneDownloadAndServerErrorsAreKept() {
        LoopbackServers.putWeather("gn:12", "current", record(1))
        val count = serverRequests()
        val first = WeatherLoadTask(request("gn:12"))
        val second = WeatherLoadTask(request("gn:12"))
        first.start()
        second.start()
        assertTrue(WeatherManager.isLoading("gn:12", "current", null))
        idleUntil { first.isFinished && second.isFinished }
        assertTrue(first.isSuccess() && second.isSuccess())
        assertEquals(count + 1, serverRequests())
        val failed = WeatherLoadTask(request("gn:13")).run()
        assertEquals("error", failed.error?.id)
        assertNotNull(cache.getRecord(request("gn:13"), false)!!.error)
    }

    /**
     * With no active network the load fails with noConnection. A loopback ServerSocket with
     * backlog 1 queues the connection but never answers. With timeoutMs 50, advancing the looper
     * 60 ms must end the task with a timeout. The network info is restored first, so this failure
     * comes from the timeout and not from connectivity.
     */
    @Test
    fun loadFailsOfflineAndOnTimeout() {
        val connectivity = AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("noConnection", WeatherLoadTask(request("gn:14")).run().error?.id)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            GeneralSettings.userRootDomain = "localhost:" + silent.localPort
            val task = WeatherLoadTask(request("gn:14")).apply { timeoutMs = 50 }
            task.start()
            // The 60 ms of looper time must run only after the download task exists, or the
            // timeout would not yet be armed.
            idleUntil { task.getDownloadTask() != null }
            ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS)
            assertTrue(task.error!!.details!!.startsWith("Timeout expired"))
        }
    }

    /**
     * Forecast intervals served out of order come back ordered, so temperatures read [3, 5]. Each
     * interval links to the next, and finish is the last end. The copy constructor carries
     * temperature, requestId and updateTime, and changing the copy leaves the original at 3. A
     * current answer that embeds nowcasting is stored as a separate nowcasting record under
     * provider metar. An alert that ended 30 hours ago is dropped, leaving a1 with one change
     * event. a1 also survives a writeJson and readAlertsJson round trip.
     */
    @Test
    fun forecastNowcastingAndAlertsAreReadFromTheAnswer() {
        val interval = { from: Int, to: Int, t: Int -> """{"start":"${time(from)}","end":"${time(to)}","temperature":{"value":$t}}""" }
        val intervals = """"intervals":{"interval":[${interval(1, 2, 5)},${interval(0, 1, 3)}]}"""
        LoopbackServers.putWeather("gn:15", "forecast", JsonUtil.parseObject("""{"weather":{"updateTime":{"value":"${time(0)}"},"provider":{"id":"yrno"},$intervals}}""")!!)
        WeatherLoadTask(request("gn:15", "forecast")).run()
        val forecast = cache.getRecord(request("gn:15", "forecast"), false) as ForecastWeatherRecord
        assertEquals(listOf(3f, 5f), forecast.intervals.map { it.weather.temperature.value })
        assertSame(forecast.intervals[1], forecast.intervals[0].next)
        assertEquals(forecast.intervals[1].end, forecast.finish)
        assertTrue(WeatherInterval(forecast.intervals[0]).toString().contains("next..."))
        val copy = WeatherInterval(forecast.intervals[0].apply { requestId = "forecast"; updateTime = 1L })
        assertEquals(listOf(3f, "forecast", 1L), listOf(copy.weather.temperature.value, copy.requestId, copy.updateTime))
        copy.weather.temperature.value = 9f
        assertEquals(3f, forecast.intervals[0].weather.temperature.value)
        val alerts = ""","alertReport":{"area":{"name":"Kent"},"alerts":[{"id":"a1","ends":"${time(5)}"},{"id":"a2","ends":"${time(-30)}"}]}"""
        LoopbackServers.putWeather("gn:15", "current", record(2, alerts + ""","nowcasting":{"interval":[${interval(0, 1, 2)}]}"""))
        WeatherLoadTask(request("gn:15")).run()
        val nowcasting = cache.getRecord(WeatherRequest("gn:15", "nowcasting", "metar"), false) as ForecastWeatherRecord
        assertEquals(1, nowcasting.intervals.size)
        val report = (cache.getRecord(request("gn:15"), false) as CurrentWeatherRecord).alertReport!!
        assertEquals("Kent", report.area.name)
        var changes = 0
        WeatherManager.onChange.add { changes++ }
        WeatherManager.alertInfoSet.updateWithReport(report)
        assertEquals(listOf("a1"), WeatherManager.alertInfoSet.infos.keys.toList())
        assertEquals(1, changes)
        val map = LinkedHashMap<String, JsonElement>()
        WeatherManager.writeJson(map)
        WeatherManager.alertInfoSet.readAlertsJson(JsonObject(map))
        assertEquals(setOf("a1"), WeatherManager.alertInfoSet.infos.keys)
    }

    /**
     * Setting the same provider twice and then resetting to the default gives 2 change events, so
     * a repeated value fires nothing. The defaults are metar for current and foreca-nowcasting for
     * nowcasting. nowcasting rejects owm, and an empty id is rejected. A location's
     * forecastProviderId drives forecast requests for it. With firstHomeProviderIsDefault set, the
     * first-home providers become the default. "#home" and an empty "gn:" id cannot form a
     * request.
     */
    @Test
    fun providersAreTheUsersChoiceOrTheDefaults() {
        var changes = 0
        WeatherManager.onChange.add { changes++ }
        WeatherManager.setProviderId("current", "owm")
        WeatherManager.setProviderId("current", "owm")
        assertEquals("owm", request("gn:16").resolveProviderId())
        WeatherManager.setProviderId("current", WeatherRequest.PROVIDER_DEFAULT)
        assertEquals(listOf("metar", "foreca-nowcasting"), listOf("current", "nowcasting").map { WeatherManager.resolveProviderId(it) })
        assertEquals(2, changes)
        assertThrows(IllegalArgumentException::class.java) { WeatherManager.setProviderId("nowcasting", "owm") }
        assertThrows(IllegalArgumentException::class.java) { WeatherManager.setProviderId("current", "") }
        assertEquals(listOf("met.no", "METAR", "OWM"), listOf(WeatherManager.getProviderName("forecast", null), WeatherManager.getShortProviderName("metar"), WeatherManager.getShortProviderName("owm")))
        LocationInfoCache.put(LocationInfo(ServerLocationInfo(JsonUtil.parseObject("""{"id":"16","forecastProviderId":"foreca"}"""))))
        assertEquals("foreca", request("gn:16", "forecast").resolveProviderId())
        WeatherManager.createFirstHomeWeatherProviders("gn:16")
        WeatherManager.firstHomeProviderIsDefault = true
        assertEquals("foreca", WeatherManager.resolveProviderId("forecast"))
        WeatherManager.firstHomeProviderIsDefault = false
        assertThrows(IllegalStateException::class.java) { request("#home") }
        assertThrows(IllegalArgumentException::class.java) { request("gn:") }
    }
}
