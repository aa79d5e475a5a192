/*
 * Tests LocationManager state that survives a restart. A first run yields the demo locations.
 * Saved recents, favourite, home and selection come back after a restart. A saved location without
 * its info is dropped, and the home and selection fall back. A district whose city is missing is
 * skipped on load without stopping the rest. Rows are often written straight into the options
 * database before restart, so the loading path alone is exercised. The geolocation tests drive
 * SimpleGeoLocationInfoDownloader with fixes near locations served by the loopback server. Search
 * length and StationInfo parsing are checked last.
 */
package yo.lib.mp.model.location

import d7.GeoLocation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.LoopbackServers
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationTests.json
import yo.lib.mp.model.location.LocationTests.manager
import yo.lib.mp.model.location.LocationTests.node
import yo.lib.mp.model.location.LocationTests.requests
import yo.lib.mp.model.location.LocationTests.restart
import yo.lib.mp.model.location.LocationTests.waitFor

@RunWith(RobolectricTestRunner::class)
class LocationStateTest {
    @Before
    fun setUp() = LocationTests.setUp()

    @After
    fun tearDown() = LocationTests.tearDown()

    /**
     * Adding Oxford as a favourite puts it in front of the demo list. After a restart the fixed
     * home resolves for HOME and the selection is kept. The demo location's server info still
     * holds 6 landscape items.
     */
    @Test
    fun aFirstRunGetsTheDemoLocationsAndWhatIsSavedComesBackAfterARestart() {
        assertEquals(DEMO_IDS, manager.recentLocations)
        assertEquals("Oxford", LocationInfoCache.get("gn:2640729").name)
        assertTrue(LocationInfoCache.get("gn:5128581").isDemo)
        manager.addRecents(listOf("gn:2640729"), true)
        manager.fixedHomeId = "gn:2643743"
        manager.selectedId = "gn:1850147"
        manager.apply()
        restart()
        assertEquals(listOf("gn:2640729") + DEMO_IDS, manager.recentLocations)
        assertTrue(manager.recentLocationMap.getValue("gn:2640729").isFavorite)
        assertEquals("gn:2643743", manager.resolveId(LocationManager.HOME))
        assertEquals("gn:1850147", manager.selectedId)
        assertEquals(6, LocationInfoCache.get("gn:5128581").serverInfo.landscapeItems?.size)
    }

    /**
     * The saved state names gn:42 as home, as selection and as a recent, yet gn:42 has no info
     * row, and the gn:43 row is not JSON. After restart gn:42 is gone from the recents, the fixed
     * home is null, the selection falls back to HOME, and gn:43 is never cached.
     */
    @Test
    fun aSavedLocationWithoutItsInfoIsDroppedAndTheHomeAndSelectionFallBack() {
        val db = MpOptionsDatabaseAccess.db
        val prague = """{"id":"gn:3067696"}"""
        db.optionsQueries.put("location", """{"homeLocationId":"gn:42","selectedId":"gn:42","recentLocations":{"location":[$prague,{"id":"gn:42"}]}}""")
        db.locationInfoQueries.insert("gn:3067696", """{"server":$prague}""")
        db.locationInfoQueries.insert("gn:43", "not json")
        restart()
        assertEquals(listOf("gn:3067696"), manager.recentLocations)
        assertNull(manager.fixedHomeId)
        assertEquals(LocationManager.HOME, manager.selectedId)
        assertNull(LocationInfoCache.getOrNull("gn:43"))
    }

    /**
     * Only the orphan district is skipped; all 16 plain rows from gn:45 to gn:60 still load.
     */
    @Test
    fun aSavedDistrictWithoutItsCityIsSkippedAloneOnLoad() {
        val db = MpOptionsDatabaseAccess.db
        db.locationInfoQueries.insert("gn:44", """{"server":{"id":"gn:44","city":"gn:99"}}""")
        val ids = (45..60).map { "gn:$it" }
        for (id in ids) db.locationInfoQueries.insert(id, """{"server":{"id":"$id"}}""")
        restart()
        assertNull(LocationInfoCache.getOrNull("gn:44"))
        assertEquals(ids, ids.filter { LocationInfoCache.getOrNull(it) != null })
    }

    /**
     * Reflection reads the private locationInfoTask to see which load is running. A second fix
     * replaces the first task and cancels it. A connection change keeps the current task. The
     * resolved location is the far one.
     */
    @Test
    fun aNewFixCancelsTheRunningLoadAndANetworkChangeLeavesItRunning() {
        LoopbackServers.putLocation(node("gn:500", "Near", "\"latitude\":\"10.0\",\"longitude\":\"20.0\""))
        LoopbackServers.putLocation(node("gn:501", "Far", "\"latitude\":\"50.0\",\"longitude\":\"60.0\""))
        val field = SimpleGeoLocationInfoDownloader::class.java.getDeclaredField("locationInfoTask").apply { isAccessible = true }
        val downloader = SimpleGeoLocationInfoDownloader()
        downloader.download(GeoLocation(10.1, 20.2), true)
        val first = field.get(downloader) as LocationInfoLoadTask
        downloader.download(GeoLocation(50.1, 60.2), true)
        val second = field.get(downloader)
        downloader.onConnectionChange()
        assertSame(second, field.get(downloader))
        waitFor { !downloader.isPending() }
        assertTrue(first.isCancelled)
        assertEquals("gn:501", manager.geoLocationInfo.locationId)
    }

    /**
     * A fix with geolocation enabled sends one request with coordinates printed to two decimals.
     * Its answer becomes the geo location and the first visited id. With geolocation enabled, HOME
     * resolves to it. Geolocation is switched off again so it does not carry into teardown.
     */
    @Test
    fun aDeviceFixBecomesTheHomeWhileTheHomeFollowsTheDevice() {
        LoopbackServers.putLocation(node("gn:500", "Near", "\"latitude\":\"10.0\",\"longitude\":\"20.0\""))
        LoopbackServers.putLocation(node("gn:501", "Far", "\"latitude\":\"50.0\",\"longitude\":\"60.0\""))
        manager.isGeoLocationEnabled = true
        val downloader = SimpleGeoLocationInfoDownloader()
        downloader.download(GeoLocation(10.1, 20.2), true)
        assertTrue(downloader.isPending())
        waitFor { !downloader.isPending() }
        manager.isGeoLocationEnabled = false
        assertEquals(1, requests("lat=10.10&lon=20.20"))
        assertEquals("gn:500", manager.geoLocationInfo.locationId)
        assertEquals("gn:500", manager.geoLocationMonitor.visitedIds.first())
        manager.isGeoLocationEnabled = true
        assertEquals("gn:500", manager.resolveId(LocationManager.HOME))
        manager.isGeoLocationEnabled = false
    }

    /**
     * The minimum search length is 1 for a CJK term and 2 for a Latin one. A "pws:" prefix and the
     * "PWS_MID_" name prefix are removed, and a copy keeps the earth position. "pws:" not at the
     * start of the id is kept. JSON without an id gives null.
     */
    @Test
    fun searchTermsAndStations() {
        assertEquals(1, LocationSearchUtil.getMinSearchLength("東京"))
        assertEquals(2, LocationSearchUtil.getMinSearchLength("Lo"))
        val station = checkNotNull(StationInfo.fromJson(json("""{"id":"pws:KNY1","type":"pws","name":"PWS_MID_Park","latitude":"40.7","longitude":"-74"}""")))
        assertEquals(listOf("KNY1", "Park"), listOf(station.id, station.name))
        assertTrue(station.isPws)
        assertEquals(station.earthPosition, station.copy().earthPosition)
        assertEquals("KNpws:1", StationInfo.fromJson(json("""{"id":"KNpws:1"}"""))?.id)
        assertNull(StationInfo.fromJson(json("""{"name":"x"}""")))
    }

    private companion object {
        /**
         * The order recentLocations has on a first run, before anything is added.
         */
        val DEMO_IDS = listOf("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743")
    }
}
