/*
 * Tests the app's WorkManager workers against loopback servers: periodic weather downloads,
 * geo-location info downloads and the server config download. setUp gives the active network
 * internet and validated capabilities, starts the model, and installs a host service that counts
 * finished downloads. tearDown removes that service and settles the model. The test methods run in
 * name order, a to e. Each one waits on WorkInfo states and checks the requests that the loopback
 * servers recorded.
 */
package yo.host.worker

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import core.AppContext
import d7.GeoLocation
import host.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import rs.lib.mp.json.JsonUtil
import server.LoopbackServers
import time.TimeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.fetchRemoteConfig
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.run
import yo.lib.mp.model.settleModel
import yo.lib.mp.model.startModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

/** WorkManager runs the work at once: the device's network is up and validated before the app starts. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WorkersTest {
    /**
     * These are getters, not stored values, so each use reads the instances that exist after
     * startModel has run in setUp.
     */
    private val workManager get() = WorkManager.getInstance(AppContext.getContext())
    private val locations get() = YoModel.locationManager
    /**
     * Counts onDownloadFinished calls on the host service; JUnit creates a new test instance per
     * test, so each test starts from 0.
     */
    private var downloadsFinished = 0

    @Before
    fun setUp() {
        val connectivity = AppContext.getContext().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are set before startModel, which enqueues the home weather work that
        // test a finds already present.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        startModel()
        Host.hostService = object : Host.Service {
            override val isActive = false
            override fun onDownloadFinished() { downloadsFinished++ }
        }
    }

    @After
    fun tearDown() {
        Host.hostService = null
        settleModel()
    }

    /**
     * Polls for up to 60 s of wall-clock time, idling the main looper between checks so
     * main-thread callbacks can run. The assert fails the test once the deadline has passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            assertTrue("condition not met", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The unique work once the condition holds. */
    private fun work(name: String, condition: (WorkInfo) -> Boolean): WorkInfo {
        var info: WorkInfo? = null
        // Only the last WorkInfo under the unique name is tested, and info captures the match from
        // inside the lambda.
        waitFor { workManager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.takeIf(condition)?.also { info = it } != null }
        return info!!
    }

    /** A periodic work once a run has ended, which sets the next one an interval later. */
    private fun periodicRun(name: String) = work(name) { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > TimeUtil.nowGmt() + 600000 }

    /**
     * Counts the recorded requests that contain text, holding the shared list's lock while
     * counting.
     */
    private fun requests(text: String) = synchronized(LoopbackServers.requests) { LoopbackServers.requests.count { text in it } }

    /**
     * Stores a weather record for the location and request whose update time is now, so the record
     * counts as fresh.
     */
    private fun putWeather(id: String, requestId: String) = LoopbackServers.putWeather(id, requestId, JsonUtil.parseObject(
        """{"weather":{"updateTime":{"value":"${TimeUtil.formatTime(TimeUtil.nowGmt())}"},"provider":{"id":"metar"},"temperature":{"value":12}}}""")!!)

    @Test
    fun aWeatherOfALocationIsDownloadedPeriodicallyAndTheWorkCompletesAfterItsSave() {
        val started = workManager.getWorkInfosByTag("weather_download").get()
        assertEquals(setOf("weather_download:#home/current", "weather_download:#home/forecast"), started.flatMap { it.tags }.filter { "#" in it }.toSet())
        // startModel has already enqueued the home current and forecast downloads, each repeating
        // every 3600000 ms, which is one hour.
        assertEquals(3600000L, started.first().periodicityInfo!!.repeatIntervalMillis)
        // The remote config interval of 30 minutes is what the work enqueued next gets, as 1800000
        // ms.
        fetchRemoteConfig("job_controller_update_interval_minutes" to "30")
        putWeather("gn:2643743", "current")
        WeatherDownloadWorker.enqueueDownload("gn:2643743", "current", "app")
        val info = periodicRun("weather_download:gn:2643743/current")
        // The saved weather appears in the cache directory under a file name that begins with the
        // numeric id and the request.
        assertTrue(File(WeatherManager.getWeatherCachePath()).list()!!.any { it.startsWith("2643743_current") })
        assertEquals(1, downloadsFinished)
        assertEquals(1800000L, info.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(info.tags.containsAll(listOf("weather_download", "weather_download:gn:2643743/current")))
        assertEquals(1, requests("location=gn:2643743&"))
        // The location was requested once, and the client item app was sent as app_w.
        assertEquals(1, requests("citem=app_w"))
    }

    @Test
    fun bAFreshRecordIsNotDownloadedAgainAnErrorFailsUntoldAndALocationWithoutInfoIsLeft() {
        putWeather("gn:5128581", "current")
        // Loading directly leaves a fresh current record, so the worker's run adds no current
        // request and the count stays 1.
        WeatherLoadTask(locations.createWeatherRequest("gn:5128581", "current").apply { clientItem = "test" }).run()
        WeatherDownloadWorker.enqueueDownload("gn:5128581", "current", "app")
        periodicRun("weather_download:gn:5128581/current")
        assertEquals(1, requests("request=current&location=gn:5128581"))
        // No forecast record was stored, so the single forecast request fails. The work is still
        // rescheduled, and the host service is never told, so downloadsFinished stays 0.
        WeatherDownloadWorker.enqueueDownload("gn:5128581", "forecast", "app")
        periodicRun("weather_download:gn:5128581/forecast")
        assertEquals(1, requests("request=forecast&location=gn:5128581"))
        assertEquals(0, downloadsFinished)
        // gn:404 has no location info, so the work fails without any request made for it.
        WeatherDownloadWorker.enqueueDownload("gn:404", "current", "app")
        assertEquals(WorkInfo.State.FAILED, work("weather_download:gn:404/current") { it.state.isFinished }.state)
        assertEquals(0, requests("location=gn:404"))
    }

    @Test
    fun cAFixGetsItsLocationThenTheHomeWeatherWhereNoFreshRecordExists() {
        // The location server resolves the fix at latitude 10, longitude 20 to gn:9001.
        LoopbackServers.putLocation(JsonUtil.parseObject("""{"id":"gn:9001","name":"Geotown","e_time_zone":"0:00","latitude":"10.0","longitude":"20.0"}""")!!)
        putWeather("gn:9001", "current")
        putWeather("gn:9001", "forecast")
        // Clearing the fixed home and turning geo-location on lets the geo fix decide the home.
        locations.fixedHomeId = null
        locations.isGeoLocationEnabled = true
        locations.apply()
        locations.geoLocationMonitor.locationChange(GeoLocation(10.0, 20.0, 300.0, 50f), false)
        val first = work("download-geo-location-info") { it.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, first.state)
        assertEquals("gn:9001", locations.resolveId(LocationManager.HOME))
        // The lookup carries coordinates with two decimals.
        assertEquals(1, requests("lat=10.00&lon=20.00"))
        assertEquals(2, requests("location=gn:9001&"))
        // Current and forecast were each fetched once for the new home, using the geo job's client
        // item.
        assertEquals(2, requests("citem=geoJob_s"))
        // A fix 0.01 degrees away starts a new geo work, but the home weather is still fresh, so
        // the weather request count stays 2.
        locations.geoLocationMonitor.locationChange(GeoLocation(10.01, 20.0), false)
        assertEquals(WorkInfo.State.SUCCEEDED, work("download-geo-location-info") { it.id != first.id && it.state.isFinished }.state)
        assertEquals(2, requests("location=gn:9001&"))
    }

    @Test
    fun dAGeoDownloadIsInProgressUntilCancelledAndAFixWithoutPositionFails() {
        // NaN altitude and accuracy are accepted, and right after enqueueing the download counts
        // as in progress.
        DownloadGeoLocationInfoWorker.enqueueDownload(10.0, 20.0, Double.NaN, Float.NaN, "test")
        assertTrue(DownloadGeoLocationInfoWorker.isDownloadInProgress())
        DownloadGeoLocationInfoWorker.cancelDownload()
        assertFalse(DownloadGeoLocationInfoWorker.isDownloadInProgress())
        assertEquals(WorkInfo.State.CANCELLED, work("download-geo-location-info") { true }.state)
        // A NaN latitude makes the work fail.
        DownloadGeoLocationInfoWorker.enqueueDownload(Double.NaN, 20.0, Double.NaN, Float.NaN, "test")
        assertEquals(WorkInfo.State.FAILED, work("download-geo-location-info") { it.state.isFinished }.state)
    }

    @Test
    fun eTheServerConfigIsDownloadedWhenDueItsDomainKeptAndDroppedWhenNotFound() {
        // The config URL points at the loopback config host, which serves a file naming a
        // replacement root domain.
        GeneralSettings.ruConfigUrl = "http://config.${LoopbackServers.rootDomain}/"
        LoopbackServers.put("config", "/ru_config.json", """{"root_domain":"mirror.example"}""")
        // Waits until any config download scheduled at model start has cleared, so the next one is
        // the one that gets checked.
        waitFor { !RuConfigDownloadWorker.isDownloadScheduled() }
        RuConfigDownloadWorker.downloadIfDue()
        assertEquals(WorkInfo.State.SUCCEEDED, work("download-ru-config") { it.state.isFinished }.state)
        assertEquals("mirror.example", GeneralSettings.serverRootDomain)
        // Just after a download nothing is due, so no new work is scheduled.
        RuConfigDownloadWorker.downloadIfDue()
        assertFalse(RuConfigDownloadWorker.isDownloadScheduled())
        // Clearing the last download time makes a download due, but with the locale-based policy
        // and this test's locale nothing is scheduled.
        GeneralSettings.ruConfigLastDownloadGmt = 0
        GeneralSettings.ruConfigFetchPolicy = GeneralSettings.RU_CONFIG_FETCH_POLICY_RU_LOCALE
        RuConfigDownloadWorker.downloadIfDue()
        assertFalse(RuConfigDownloadWorker.isDownloadScheduled())
        // With the all policy and home country ru, the home-country file is requested. It is not
        // found, so the work fails and the stored server domain is cleared.
        GeneralSettings.ruConfigFetchPolicy = GeneralSettings.RU_CONFIG_FETCH_POLICY_ALL
        GeneralSettings.lastHomeCountryCode = "ru"
        RuConfigDownloadWorker.downloadIfDue()
        assertEquals(WorkInfo.State.FAILED, work("download-ru-config") { it.state.isFinished }.state)
        assertNull(GeneralSettings.serverRootDomain)
        assertEquals(1, requests("/ru_config_ru_home.json"))
    }
}
