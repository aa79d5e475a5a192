/*
 * Runs the whole app under Robolectric against loopback servers and prints its state at each step
 * instead of asserting. start points the root domain at the loopback servers, grants fine
 * location, serves a remote config and launches HostActivity. It then waits for the model and
 * walks through comments, an appdata texture, home weather, the landscape and its actors,
 * geolocation, the scheduled work and the view tree. Work posted to the main looper runs only when
 * the test idles the looper, so every wait idles it by hand.
 */
package app

import android.Manifest
import android.content.ComponentName
import android.location.Location as DeviceLocation
import android.location.LocationManager as DeviceLocationManager
import android.view.View
import android.view.ViewGroup
import android.os.Looper
import androidx.work.WorkManager
import api.CommentService
import app.comments.CommentsRepository
import app.comments.CommentsTest.Companion.await
import app.comments.CommentsTest.Companion.onWorker
import app.host.main.HostActivity
import app.stations.CurrentWeatherProviderListController
import app.stations.WeatherAlertsViewModel
import comment.api.CommentApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import landscape.AppdataTextureDownloadTask
import rs.lib.mp.json.JsonUtil
import server.LoopbackServers
import signin.GoogleSignIn
import time.TimeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UnitSystemOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.host.ui.options.comments.BlockedCommentersActivity

/**
 * Starts the app as a device would, opens the launcher activity and prints what the started screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Set before the activity is built, so the app starts with the loopback domain.
        GeneralSettings.userRootDomain = LoopbackServers.rootDomain
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Served before launch so the remote config can be downloaded; its discount percent is
        // printed later.
        LoopbackServers.put("config", "/remote_config", "{\"entries\":{\"subscription_discount_percent\":\"30\"}}")
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = activity.getFragment()
        val screen = fragment.mainScreenController
        println("Started ${App.instance!!.javaClass.name}, ${activity.javaClass.simpleName} resumed: ${!activity.isFinishing}")
        println("Fragment: ${fragment.javaClass.simpleName}, native window ready: ${fragment.isNativeReady}")
        println("Screen: ${screen.javaClass.simpleName} \"${screen.name}\", renderer disposed: ${screen.renderer.isDisposed()}")
        println("Main screen holds: ${listOf(fragment.appUpdateController, fragment.landscapeOrganizerController, fragment.testController, activity.surpriseMenuController).joinToString { it.javaClass.simpleName }}, update service ${services.AppServices.platform.lastAppUpdateManager?.javaClass?.simpleName}")
        // Up to 500 rounds of idling the main looper, each with a 10 ms sleep, stopping once the
        // model is ready. The test goes on even if the model never becomes ready.
        repeat(500) { if (!App.isModelReady) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        val config = YoModel.remoteConfig
        val licence = YoModel.licenseManager
        println("Model: ready ${App.isModelReady}, loaded ${YoModel.loadTask == null}, options ${YoModel.options.path} loaded ${YoModel.options.isLoaded}, install version ${GeneralOptions.installVersion}, units ${UnitSystemOptions.selectedId}")
        println("Remote config: loaded ${config.isLoaded}, downloaded ${config.getWasDownloaded()}, root domain ${YoModel.rootDomain}, discount ${config.getDiscountPercent()} %")
        println("Licence: ${YoModel.edition}, store ${YoModel.store}, unlimited ${licence.isUnlimited}, trial ${licence.isTrial}, sale ${licence.isSaleMode}, discount ${licence.discountPercent} %")
        // Only checks that the blocked-commenters activity is declared, by reading its label from
        // the package manager.
        val blocked = activity.packageManager.getActivityInfo(ComponentName(activity, BlockedCommentersActivity::class.java), 0)
        println("Weather providers: ${CurrentWeatherProviderListController.getProviderInfos().joinToString { it.name }}")
        println("Comments: api ${CommentApi.apiUrl()}, signed in ${CommentsRepository().isLoggedIn()}, screen \"${blocked.loadLabel(activity.packageManager)}\" declared")
        // The user signs in and comments on a landscape; the comment comes back in its list.
        val comments = CommentsRepository().apply { loginWithToken(GoogleSignIn.signIn("Ann")).await() }
        onWorker { comments.postComment("634", "A fine village") }
        comments.requestComments("634").await()
        println("Comments after sign-in as ${comments.currentUser?.name}: ${comments.comments.map { "${it.author}: ${it.markdown}" }}, blocked ${onWorker { CommentService().fetchBlockedCommenters(CommentsRepository.commenterToken!!) }}")
        // Serves 64 bytes, 0 to 63, so the file size printed below can be checked against 64.
        LoopbackServers.putAppdata("/icons/7", ByteArray(64) { it.toByte() })
        val appdata = AppdataTextureDownloadTask(screen.renderer, "icons", 7).apply { start() }.await()
        println("Appdata texture: loaded ${appdata.isSuccess()} from ${appdata.texture?.path} (${appdata.texture?.path?.let { File(it).length() }} bytes)")
        // A second of frames for the renderer.
        repeat(60) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS).also { Thread.sleep(5) } }
        // Null when the screen never made a wait screen.
        val wait = screen.waitScreen
        println("Renderer: ticking ${screen.renderer.ticker.isRunning}, wait screen ${if (wait == null) "not made" else "attached, running ${wait.isRunning}"}")
        val locations = YoModel.locationManager
        println("Locations: ${locations.recentLocations.map { LocationInfoCache.getOrNull(it)?.name }}, home ${locations.resolveId(LocationManager.HOME)}, selected ${locations.selectedId}")
        printHomeWeather(locations)
        // With a home the screen shows its landscape.
        repeat(500) { if (screen.landscapeLoadTask?.let { it.isFinished && (!it.isSuccess() || it.landscape.isPlay()) } != true) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS).also { Thread.sleep(10) } }
        // The wait above ends when the load has finished and either failed or is playing, or after
        // 500 rounds.
        val load = screen.landscapeLoadTask
        // Null when the load failed, never started, or gave something other than a LandscapeScene.
        val village = load?.takeIf { it.isSuccess() }?.landscape as? scene.landscape.LandscapeScene
        println("Landscape: ${load?.landscapeId} \"${village?.getInfo()?.manifest?.name}\" ${village?.javaClass?.name} loaded ${load?.isSuccess()} from ${village?.dirPath}, playing ${village?.isPlay()}, error ${load?.error}")
        printOrganizer(fragment)
        // Retries until one read of the actor container goes through.
        fun actors(): List<app.actor.LandscapeSpineActor> {
            // The renderer's thread may change the container while it is read: it is read again.
            while (true) runCatching { village?.life?.getContainer()?.children.orEmpty().filterIsInstance<app.actor.LandscapeSpineActor>() }.onSuccess { return it }
        }
        // Advances the looper 100 ms at a time, up to 300 rounds, until an actor named grandpa has
        // a script.
        repeat(300) { if (village != null && actors().none { it.name == "grandpa" && it.script != null }) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS).also { Thread.sleep(10) } }
        val actors = actors()
        println("Village actors playing on the ticker of ${village?.renderer?.threadController?.name} (running ${village?.getContext()?.ticker?.isRunning}): ${actors.filter { it.isPlay }.map { it.name }}, props ${actors.filter { !it.isPlay }.map { it.name }}")
        val weather = screen.landscapeContext.weather
        println("Village for ${screen.landscapeContext.findLocation()?.info?.name}: season ${weather.day.getSeasonId()}, ${if (weather.isDayTime()) "day" else "night"}, wind ${weather.getWindSpeed()} m/s, snowman shown ${actors.find { it.name == "snowman_spn" }?.isVisible}")
        println("Village scripts running: ${village?.life?.getActors().orEmpty().map { "${it.name} ${it.script?.javaClass?.simpleName} ${it.script?.isRunning}" }}")
        // The user lets the app follow the device, which then reports where it is.
        locations.isGeoLocationEnabled = true
        // The shadow location manager delivers this network location to listeners once the main
        // looper is idled on the next line.
        shadowOf(activity.getSystemService(DeviceLocationManager::class.java)).simulateLocation(DeviceLocation(DeviceLocationManager.NETWORK_PROVIDER).apply { latitude = 51.5; longitude = -0.1 })
        shadowOf(Looper.getMainLooper()).idle()
        // Unique work names whose scheduled state is printed.
        val work = listOf("weather_download:#home/current", "weather_download:#home/forecast", "download-ru-config", "download-geo-location-info")
        // repeatIntervalMillis / 60000 gives whole minutes; for example, 900000 ms prints as 15
        // min.
        println("Work: " + work.joinToString { name -> WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get().joinToString { w ->
            "$name ${w.state}" + (w.periodicityInfo?.let { " every ${it.repeatIntervalMillis / 60000} min" } ?: "") } })
        println("Views:")
        printView(activity.window.decorView, "  ")
    }

    /** Makes the first location the home, as the user would, and downloads its weather from the stand-in server. */
    private fun printHomeWeather(locations: LocationManager) {
        // The first recent location becomes the home; first() throws when there is none.
        val homeId = locations.recentLocations.first()
        val now = TimeUtil.nowGmt()
        val hour = 3600000L
        // Rounds a time down to the whole hour and quotes it as a JSON string. For example,
        // 5400000 ms (1.5 h) becomes 3600000 ms.
        fun time(t: Long) = "\"" + TimeUtil.formatTime(t - t % hour) + "\""
        // Three %s slots: temperature, clouds value and precipitation mode. The wind speed is
        // fixed.
        val moment = "\"temperature\":{\"value\":\"%s\"},\"wind\":{\"speed\":{\"value\":\"4\"}},\"sky\":{\"clouds\":{\"value\":\"%s\"},\"precipitation\":{\"mode\":\"%s\"}}"
        LoopbackServers.putWeather(homeId, "current", json("{\"weather\":{\"updateTime\":{\"value\":${time(now)}},\"provider\":{\"id\":\"metar\"},\"link\":{\"text\":\"METAR\"},${moment.format("12.5", "fair", "no")}}}"))
        // A wind alert, live for six hours, comes with the current weather.
        val alert = "{\"id\":\"wind\",\"severity\":\"moderate\",\"summary\":\"Strong wind\",\"onset\":${time(now)},\"ends\":${time(now + 6 * hour)}}"
        // Reads back the record just served and adds an alertReport beside its weather, the key
        // CurrentWeatherRecord reads alerts from.
        LoopbackServers.putWeather(homeId, "current", JsonObject(json(LoopbackServers.get("weather", "record/$homeId/current")!!) + ("alertReport" to json("{\"area\":{\"name\":\"Home area\"},\"alerts\":[$alert]}"))))
        // Twelve six-hour intervals cover 72 hours. Temperature is 10 + (h % 24) / 3; for example,
        // h = 18 gives 16 and h = 24 gives 10. Only the interval starting at h = 12 has rain.
        val intervals = (0 until 72 step 6).joinToString(",") { h ->
            "{\"start\":${time(now + h * hour)},\"end\":${time(now + (h + 6) * hour)},${moment.format(10 + h % 24 / 3, "partlyCloudy", if (h == 12) "rain" else "no")}}"
        }
        LoopbackServers.putWeather(homeId, "forecast", json("{\"weather\":{\"updateTime\":{\"value\":${time(now)}},\"provider\":{\"id\":\"yrno\"},\"intervals\":{\"interval\":[$intervals]}}}"))
        // The fixed home takes effect only after apply.
        locations.fixedHomeId = homeId
        locations.apply()
        // A separate Location selected as HOME, disposed of at the end of this method.
        val home = Location(locations, "appStart")
        home.select(LocationManager.HOME)
        val weather = home.weather
        // Both loads start together. The wait below idles until both have finished and the
        // forecast has data.
        val tasks = listOf(weather.current.loadWeatherTask(false, -1, false), weather.forecast.loadWeatherTask(false, -1, false))
        tasks.forEach { it.start() }
        repeat(500) { if (tasks.any { !it.isFinished } || !weather.forecast.have()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        val forecast = weather.forecast
        println("Home ${home.info?.formatTitle()}: current ${weather.current.weather}, expired ${weather.current.isExpired()}")
        println("Forecast: ${forecast.forecastIntervals.size} intervals, ${forecast.findForecastDayCount()} days, now ${forecast.findTemperatureForGmt(now)}, precipitation today ${forecast.checkPrecipitationToday()}")
        // Waits until the view model has published an area name, up to 500 rounds.
        val alerts = WeatherAlertsViewModel().apply { loadAlerts(homeId) }
        repeat(500) { if (alerts.getAreaName().value == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        println("Alerts in ${alerts.getAreaName().value}: ${weather.alertReport?.alerts?.map { it.summary }}, read ${WeatherManager.alertInfoSet.infos.map { "${it.key} ${it.value.isRead}" }}")
        home.dispose()
    }

    /** Opens the landscape organizer, as the screen's landscape button does, and prints its rows, the selected landscape marked. */
    private fun printOrganizer(fragment: app.host.main.MainFragment) {
        // One 16 ms frame is idled so the organizer's list gets laid out before its rows are read.
        fragment.openLandscapeOrganizer()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        val list = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(yo.app.R.id.list)
        // Each row's children's texts are joined, with a checked CheckedTextView marked as
        // selected. A child that is not a TextView makes the cast throw.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            (if (row is ViewGroup) (0 until row.childCount).map { row.getChildAt(it) } else listOf(row))
                .joinToString(" ") { (it as android.widget.TextView).text.toString() + if ((it as? android.widget.CheckedTextView)?.isChecked == true) " (selected)" else "" }
        }
        println("Landscape organizer: selected ${YoModel.landscapeManager.getSelectedLandscapeId()}, rows $rows")
    }

    /**
     * Throws when the text does not parse to a JSON object.
     */
    private fun json(text: String): JsonObject = checkNotNull(JsonUtil.parseObject(text))

    private fun printView(view: View, indent: String) {
        // runCatching covers ids whose resource entry name cannot be found.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}")
        // Each level of children is indented two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
