/*
 * Checks the weather provider list, the stations map view model, the alert list and details view
 * models, and single alert rows against LoopbackServers, with startModel run before each test.
 * place caches a location built from server-style JSON. weather and station build the JSON the
 * server stores. stationsMap builds a view model for a place and waits until its stations have
 * loaded. HOUR is one hour in milliseconds and is used for every alert time.
 */
package app.stations

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtil
import server.LoopbackServers
import time.TimeUtil
import ui.LoadState.Status
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.idleUntil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.run
import yo.lib.mp.model.startModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlert
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.icon.WeatherIcon

/** Each test has places of its own, as the weather cache and the server's store live as long as the process. */
@RunWith(RobolectricTestRunner::class)
class StationsTest {
    @Before
    fun setUp() = startModel()

    @Test
    fun providerListHasTheDefaultThenEachProviderAndLoadsEachProvidersWeather() {
        val info = place("gn:7101", 51.51, -0.13)
        // The server answers with the record put last when no provider is named.
        for ((provider, celsius) in listOf("foreca" to 12, "yrno" to 11, "metar" to 10)) {
            LoopbackServers.putWeather(info.id, "current", weather(provider, celsius))
        }
        // The controller is built for the place with "default" as the chosen provider.
        val controller = CurrentWeatherProviderListController(info, "default")
        val items = controller.items
        // The list starts with default, then the providers in this fixed order. The nowcasting
        // row's subtitle names Foreca.
        assertEquals(listOf("default", "metar", "foreca-nowcasting", "foreca", "yrno", "owm"), items.map { it.providerId })
        assertEquals(listOf("Default", "METAR", "Nowcasting", "Foreca", "met.no", "Open Weather Map"), items.map { it.name })
        assertEquals("By Foreca", items[2].subtitle)
        assertTrue(items[0].isSelected)

        val changes = ArrayList<String>()
        // The signal fires per changed item, so selecting foreca first reports default turning
        // off, then foreca turning on.
        controller.itemsSignal.add { changes.add("${it.providerId} ${it.isSelected}") }
        controller.selectProvider("foreca")
        assertEquals(listOf("default false", "foreca true"), changes)

        controller.loadWeatherAsync()
        // Waits until every row has a weather item, including the rows that end up with no
        // temperature text.
        idleUntil { items.all { it.weatherItem != null } }
        // The device is in the US: the temperatures are in Fahrenheit.
        assertEquals(listOf("50°", "50°", null, "54°", "52°", null), items.map { it.weatherItem!!.temperatureText })
        assertEquals(WeatherIcon.UNSUPPORTED, items[5].weatherItem!!.iconOffset)
    }

    @Test
    fun providerRowsKeepTheirWeatherWhenListedAgainAndIconsFollowTheSun() {
        val info = place("gn:7102", 0.0, 0.0)
        LoopbackServers.putWeather(info.id, "current", weather("metar", 25))
        // Built with metar chosen, so items[1] is the metar row, after default.
        val controller = CurrentWeatherProviderListController(info, "metar")
        controller.loadWeatherAsync()
        // A second load while the first is still running throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { controller.loadWeatherAsync() }
        idleUntil { controller.items.all { it.weatherItem != null } }

        // init lists the providers again, and the metar row still carries its loaded weather: 25
        // °C shows as 77°.
        controller.init("metar")
        val row = controller.items[1].weatherItem!!
        assertEquals("77°", row.temperatureText)
        // At latitude and longitude 0 in zone 0:00, noon GMT counts as day and the following
        // midnight as night. The row's icon is CLEAR or CLEAR_NIGHT depending on whether it is day
        // now.
        val noon = TimeUtil.getDayStart(TimeUtil.nowGmt()) + TimeUtil.DAY_MS / 2
        assertTrue(controller.isLocationDaytime(noon, info))
        assertFalse(controller.isLocationDaytime(noon + TimeUtil.DAY_MS / 2, info))
        val day = controller.isLocationDaytime(TimeUtil.nowGmt(), info)
        assertEquals(if (day) WeatherIcon.CLEAR else WeatherIcon.CLEAR_NIGHT, row.iconOffset)
    }

    @Test
    fun stationsNearAPlaceComeFromTheServerAndASelectedStationShowsItsWeather() {
        val info = place("gn:7103", 48.85, 2.35)
        // The station helper gives metar stations provider metar and every other type provider
        // pws.
        LoopbackServers.putStation(station("LFPG", "Paris Charles de Gaulle", "metar", 49.01, 2.55))
        LoopbackServers.putStation(station("PWS_IPARIS12", "Paris Louvre", "pws", 48.86, 2.34))
        LoopbackServers.putWeather("station:LFPG", "current", weather("metar", 7))
        val vm = stationsMap(info)
        val stations = vm.getStationsData().value!!.data!!
        // IPARIS12 is listed before LFPG, and the server's PWS_ prefix is gone from the id. Only
        // the pws station is marked unlimited only. LFPG lies 23.0 from the place.
        assertEquals(listOf("IPARIS12", "LFPG"), stations.map { it.id })
        assertEquals(listOf("Paris Louvre", "Paris Charles de Gaulle"), stations.map { it.name })
        assertEquals(listOf("IPARIS12", "LFPG"), stations.map { it.shortId })
        assertEquals(listOf(true, false), stations.map { it.isUnlimitedOnly })
        assertEquals(23.0f, stations[1].distance)

        val selected = ArrayList<String>()
        // The callback sees each selection change: the old station deselected, then the new one
        // selected.
        vm.setOnStationSelected { station, on -> selected.add("${station.id} $on") }
        vm.selectStationById("IPARIS12")
        vm.selectStationById("LFPG")
        assertEquals(listOf("IPARIS12 true", "IPARIS12 false", "LFPG true"), selected)
        // Refresh loads the selected station's weather. 7 °C is 44.6 °F and shows as 45°, and the
        // request names the location, provider metar and station LFPG.
        vm.refreshSelectedStation()
        idleUntil { vm.getWeatherData().value != null }
        assertEquals("45°", vm.getWeatherData().value!!.data!!.temperatureText)
        assertTrue(LoopbackServers.requests.last { "station=" in it }.contains("location=gn:7103&provider=metar&station=LFPG&"))

        val opened = ArrayList<String?>()
        var asked = 0
        vm.setOnOpenStation { opened.add(it.getString("station_id")) }
        vm.setOnLicenseRequired { asked++ }
        // Selecting LFPG opens it, with its id in the bundle. Selecting the unlimited-only
        // IPARIS12 in the free edition asks for a licence once and opens nothing.
        vm.selectStation(stations[1])
        vm.selectStation(stations[0])
        assertEquals(listOf("LFPG"), opened)
        assertEquals(1, asked)
    }

    @Test
    fun aStationForUnlimitedOnlyOpensOnceTheLicenceBecomesUnlimited() {
        val info = place("gn:7104", 35.68, 139.69)
        LoopbackServers.putStation(station("MID_TOKYO7", "Tokyo Tower", "madis", 35.66, 139.75))
        val vm = stationsMap(info)
        // A single station comes as an object.
        val station = vm.getStationsData().value!!.data!!.single()
        val opened = ArrayList<String?>()
        vm.setOnOpenStation { opened.add(it.getString("station_id")) }
        // Before any selection, a licence change opens nothing. The unlimited-only station
        // selected in the free edition opens once the edition is unlimited and onLicenseChanged
        // runs. A second call adds nothing, so TOKYO7 appears once.
        vm.onLicenseChanged()
        vm.selectStation(station)
        try {
            YoModel.edition = Edition.UNLIMITED
            vm.onLicenseChanged()
            vm.onLicenseChanged()
        } finally {
            // The edition goes back to FREE in finally, so a failed assertion does not leave it
            // unlimited for later tests.
            YoModel.edition = Edition.FREE
        }
        assertEquals(listOf("TOKYO7"), opened)

        // The station has no weather on the server.
        vm.selectStationById("TOKYO7")
        vm.refreshSelectedStation()
        idleUntil { vm.getWeatherData().value != null }
        // With no weather stored for the station, the weather data ends with ERROR status.
        assertEquals(Status.ERROR, vm.getWeatherData().value!!.status)
    }

    @Test
    fun stationsThatCannotBeLoadedShowAnError() {
        val vm = StationsMapViewModel()
        vm.setArgs(StationsMapViewModel.createArgs(10.0, 10.0, place("gn:7105", 10.0, 10.0).id))
        // With the root domain set to port 1 on localhost, the stations request ends in an error
        // whose message is "Error".
        GeneralSettings.userRootDomain = "localhost:1"
        vm.requestStations()
        idleUntil { vm.getStationsData().value!!.status != Status.LOADING }
        assertEquals("Error", vm.getStationsData().value!!.message)
    }

    @Test
    fun alertsOfALocationComeWithTheAreaAndTheUnexpiredOnesAreMarkedRead() {
        val info = place("gn:7106", 51.51, -0.13)
        val now = TimeUtil.nowGmt()
        // The wind alert runs from an hour ago to an hour ahead, so it is live. The fog alert
        // ended an hour ago.
        val alerts = """{"area": {"name": "Greater London"}, "alerts": [
            {"id": "w7106", "severity": "severe", "summary": "Wind", "onset": "${TimeUtil.formatTime(now - HOUR)}", "ends": "${TimeUtil.formatTime(now + HOUR)}"},
            {"id": "f7106", "summary": "Fog", "onset": "${TimeUtil.formatTime(now - 5 * HOUR)}", "ends": "${TimeUtil.formatTime(now - HOUR)}"}]}"""
        LoopbackServers.putWeather(info.id, "current", JsonObject(weather("metar", 9) + ("alertReport" to JsonUtil.parse(alerts))))
        // The location's weather hands the report it reads on to the app's alert infos.
        val location = Location(YoModel.locationManager, "app").apply { select(info.id) }
        location.weather.current.loadWeatherTask(false, -1, false).run()
        idleUntil { location.weather.alertReport != null }

        val vm = WeatherAlertsViewModel()
        var report: WeatherAlertReport? = null
        vm.getAlertReport().add { report = it }
        vm.loadAlerts(info.id)
        idleUntil { report != null }
        // The report keeps both alerts in server order. Loading the list marks only the unexpired
        // w7106 as read, and opening the fog alert's details marks f7106 read as well.
        assertEquals(listOf("w7106", "f7106"), report!!.alerts.map { it.id })
        assertEquals("Greater London", vm.getAreaName().value)
        assertEquals("Weather Alerts", vm.getTitle())
        val infos = WeatherManager.alertInfoSet.infos
        assertTrue(infos["w7106"]!!.isRead)
        assertFalse(infos["f7106"]!!.isRead)

        val details = WeatherAlertDetails()
        details.load(info.id, "f7106")
        idleUntil { details.alert != null }
        assertEquals("Fog", details.alert!!.summary)
        assertEquals("Greater London", details.areaNameProperty.value)
        assertTrue(infos["f7106"]!!.isRead)
    }

    @Test
    fun weatherWithoutAlertsGivesNoReport() {
        val info = place("gn:7107", 1.0, 1.0)
        LoopbackServers.putWeather(info.id, "current", weather("metar", 30))
        // Loads weather that has no alertReport straight through a WeatherLoadTask for the client
        // item "app".
        WeatherLoadTask(YoModel.locationManager.createWeatherRequest(info.id, "current").apply { clientItem = "app" }).run()
        val vm = WeatherAlertsViewModel()
        val reports = ArrayList<WeatherAlertReport?>()
        vm.getAlertReport().add { reports.add(it) }
        vm.loadAlerts(info.id)
        idleUntil { reports.isNotEmpty() }
        // The report signal fires once, with null, and the area name stays null.
        assertEquals(listOf(null), reports)
        assertNull(vm.getAreaName().value)
    }

    @Test
    fun anAlertRowGivesItsTimesSeverityColourAndTimeText() {
        // Zone "3:00" makes the place's local time three hours ahead of GMT.
        val id = place("gn:7109", 41.0, 29.0, "3:00").id
        fun row(severity: String?, onset: Long, ends: Long) = WeatherAlertItem(WeatherAlert("r").also {
            it.locationId = id
            it.severity = severity
            it.onset = onset
            it.ends = ends
        })
        val now = TimeUtil.nowGmt()
        val live = row("extreme", now - HOUR, now + HOUR)
        // Worked: the onset, now minus one hour, reads as now plus two hours because onsetMoment
        // is in the place's time, three hours ahead.
        assertEquals(now + 2 * HOUR, live.onsetMoment!!.getTimeMs())
        assertTrue(live.isLive && !live.isExpired)
        // The live text is "LIVE — " and the end time, with a month and day in front only in some
        // cases.
        assertTrue(live.timeText.matches(Regex("LIVE — (\\w+ \\d+ )?\\d\\d:\\d\\d")))
        val expired = row("severe", now - 3 * HOUR, now - HOUR)
        assertEquals("Weather expired", expired.timeText)
        assertTrue(expired.isExpired && !expired.isLive)
        // With no severity and zero times, endsMoment is null.
        assertNull(row(null, 0, 0).endsMoment)

        // Five days on, in the place's days: one day gives its times, two give the days.
        val day = TimeUtil.getDayStart(TimeUtil.getLocalTime(3f)) + 5 * TimeUtil.DAY_MS
        // gmt turns a time in the +3 zone back into GMT, so these rows read as 09:00 and 17:30 in
        // the place's own day.
        fun gmt(local: Long) = TimeUtil.localToGmt(local, 3f)
        val oneDay = row("moderate", gmt(day + 9 * HOUR), gmt(day + 17 * HOUR + HOUR / 2))
        assertEquals(TimeUtil.formatDate(day) + " 09:00 — 17:30", oneDay.timeText)
        // 9:00 to 33:00 reaches into the next local day, so the text gives dates instead of clock
        // times.
        val twoDays = row("minor", gmt(day + 9 * HOUR), gmt(day + 33 * HOUR))
        assertTrue(twoDays.timeText.matches(Regex("[A-Z][a-z]+ \\d+ — ([A-Z][a-z]+ )?\\d+")))
        val soon = row(null, now + HOUR, now + 2 * HOUR)
        assertTrue(soon.timeText.matches(Regex("(\\w+ \\d+ )?\\d\\d:\\d\\d — (\\w+ \\d+ )?\\d\\d:\\d\\d")))
        val colours = listOf(live, expired, oneDay, twoDays, soon).map { it.severityColor }
        // Colours follow severity: extreme, severe and moderate each get their own colour, while
        // minor and no severity share one.
        assertEquals(listOf(0xAF1900, 0xC67711, 0x117EB1, 0x69B3C5, 0x69B3C5), colours)
    }

    /** Puts a location the server described in the cache. */
    private fun place(id: String, lat: Double, lon: Double, timeZone: String = "0:00"): LocationInfo {
        // An id that is already cached returns the cached info unchanged. Otherwise the JSON is
        // parsed as server info, wrapped and cached.
        LocationInfoCache.getOrNull(id)?.let { return it }
        val json = """{"id": "$id", "latitude": "$lat", "longitude": "$lon", "e_time_zone": "$timeZone"}"""
        return LocationInfo(ServerLocationInfo(JsonUtil.parseObject(json))).also { LocationInfoCache.put(it) }
    }

    /**
     * Builds the current weather record: update time now, the provider id, the temperature in
     * celsius as a string and clear clouds.
     */
    private fun weather(provider: String, celsius: Int): JsonObject = JsonUtil.parseObject("""{"weather": {
        "updateTime": {"value": "${TimeUtil.formatTime(TimeUtil.nowGmt())}"}, "provider": {"id": "$provider"},
        "temperature": {"value": "$celsius"}, "sky": {"clouds": {"value": "clear"}}}}""")!!

    private fun station(id: String, name: String, type: String, lat: Double, lon: Double): JsonObject = JsonUtil.parseObject(
        """{"id": "$id", "name": "$name", "type": "$type", "provider": "${if (type == "metar") type else "pws"}", "latitude": "$lat", "longitude": "$lon"}"""
    )!!

    /** The stations map of the place, with the stations near it loaded. */
    private fun stationsMap(info: LocationInfo): StationsMapViewModel {
        val vm = StationsMapViewModel()
        val position = info.earthPosition
        // The args carry the place's latitude, longitude and id.
        vm.setArgs(StationsMapViewModel.createArgs(position.latitude().toDouble(), position.longitude().toDouble(), info.id))
        vm.requestStations()
        // requestStations sets LOADING at once, before any answer has arrived.
        assertEquals(Status.LOADING, vm.getStationsData().value!!.status)
        idleUntil { vm.getStationsData().value!!.status != Status.LOADING }
        return vm
    }

    private companion object {
        const val HOUR = 3600000L
    }
}
