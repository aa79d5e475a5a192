/*
 * Tests how location info is obtained and cached. LocationInfoLoadTask goes to the server, then
 * the options database, then the in-memory LocationInfoCache. A district is linked to its city and
 * refetches it when the city digest changes. LocationInfoDbLoadTask handles unknown ids and orphan
 * districts. The cache enforces put order and batches change events. Server request counts and
 * database rows are checked to see which source served each load.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import server.LoopbackServers
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationTests.json
import yo.lib.mp.model.location.LocationTests.node
import yo.lib.mp.model.location.LocationTests.requests
import yo.lib.mp.model.location.LocationTests.run
import yo.lib.mp.model.location.LocationTests.waitFor

@RunWith(RobolectricTestRunner::class)
class LocationInfoTest {
    @Before
    fun setUp() = LocationTests.setUp()

    @After
    fun tearDown() = LocationTests.tearDown()

    /**
     * checkNotNull turns a load that produced no info into an IllegalStateException that fails the
     * test.
     */
    private fun load(id: String) = checkNotNull(LocationInfoLoadTask(id).run().info)

    /**
     * Loading district 101, whose city is "100", fetches both from the server once each;
     * "gn%3A101" is the URL-encoded "gn:101". The district row is written to the database
     * asynchronously, hence waitFor. After the cache is cleared, the load builds a new instance
     * from the database, linked to the cached city. A further load returns that same cached
     * instance, and no new requests are sent.
     */
    @Test
    fun infoComesFromTheServerThenTheDatabaseThenTheCacheWithTheDistrictLinkedToItsCity() {
        LoopbackServers.putLocation(node("gn:100", "Town", "\"e_digest\":\"d1\""))
        LoopbackServers.putLocation(node("gn:101", "Old Town", "\"city\":\"100\",\"e_city_digest\":\"d1\""))
        val downloaded = load("101")
        assertEquals("Town", downloaded.cityInfo?.name)
        val sent = { listOf(requests("id=gn%3A101"), requests("id=gn%3A100")) }
        assertEquals(listOf(1, 1), sent())
        waitFor { MpOptionsDatabaseAccess.db.locationInfoQueries.selectById("gn:101").executeAsOneOrNull() != null }

        LocationInfoCache.clear()
        val fromDatabase = load("gn:101")
        assertNotSame(downloaded, fromDatabase)
        assertEquals("Old Town", fromDatabase.name)
        assertSame(LocationInfoCache.get("gn:100"), fromDatabase.cityInfo)
        assertSame(fromDatabase, load("gn:101"))
        assertEquals(listOf(1, 1), sent())
    }

    /**
     * The city is re-served with digest d2. District 202 names d2 as its city digest, so loading
     * it downloads the city again. Afterwards both districts share that one city instance. An id
     * the server does not know yields an error.
     */
    @Test
    fun aCityWhoseDigestChangedIsDownloadedAgainAndAnUnknownIdFails() {
        LoopbackServers.putLocation(node("gn:200", "Town", "\"e_digest\":\"d1\""))
        LoopbackServers.putLocation(node("gn:201", "North", "\"city\":\"gn:200\",\"e_city_digest\":\"d1\""))
        load("gn:201")
        LoopbackServers.putLocation(node("gn:200", "Town 2", "\"e_digest\":\"d2\""))
        LoopbackServers.putLocation(node("gn:202", "South", "\"city\":\"gn:200\",\"e_city_digest\":\"d2\""))
        assertEquals("Town 2", load("gn:202").cityInfo?.name)
        assertSame(LocationInfoCache.get("gn:201").cityInfo, LocationInfoCache.get("gn:202").cityInfo)
        assertNotNull(LocationInfoLoadTask("gn:299").run().error)
    }

    /**
     * The stored district points at city gn:300, which exists nowhere. A database load of an
     * unknown id succeeds with null info. The district fails and is not left in the cache.
     */
    @Test
    fun databaseReadFindsNothingForAnUnknownIdAndFailsForADistrictWithoutItsCity() {
        val district = LocationInfo(ServerLocationInfo(node("gn:301", "East", "\"city\":\"gn:300\"")))
        MpOptionsDatabaseAccess.db.locationInfoQueries.insert(district.id, district.toJsonString())
        val missing = LocationInfoDbLoadTask("gn:399").run()
        assertTrue(missing.isSuccess())
        assertNull(missing.info)
        assertNotNull(LocationInfoDbLoadTask("gn:301").run().error)
        assertNull(LocationInfoCache.getOrNull("gn:301"))
    }

    /**
     * A district cannot be put before its city. After both are put, onInfoAdded fires in put
     * order. Landscape changes applied on both infos must arrive as one Delta flagging both ids.
     * The listeners are removed so they do not outlive the test.
     */
    @Test
    fun cacheRefusesADistrictBeforeItsCityAndSendsChangesInOneBatch() {
        val city = LocationInfo(ServerLocationInfo(json("""{"id":"400"}""")))
        val district = LocationInfo(ServerLocationInfo(node("gn:401", "West", "\"city\":\"400\"")))
        assertThrows(IllegalStateException::class.java) { LocationInfoCache.put(district) }
        val added = ArrayList<String>()
        val deltas = ArrayList<LocationInfoCache.Delta>()
        val onAdded: (LocationInfo) -> Unit = { added.add(it.id) }
        val onChange: (Event) -> Unit = { deltas.add((it as DataEvent<*>).data as LocationInfoCache.Delta) }
        LocationInfoCache.onInfoAdded.add(onAdded)
        LocationInfoCache.onChange.add(onChange)
        LocationInfoCache.put(city)
        LocationInfoCache.put(district)
        city.landscapeId = "a"
        city.apply()
        district.landscapeId = "b"
        district.apply()
        waitFor { deltas.isNotEmpty() }
        LocationInfoCache.onInfoAdded.remove(onAdded)
        LocationInfoCache.onChange.remove(onChange)
        assertEquals(listOf("gn:400", "gn:401"), added)
        assertSame(city, LocationInfoCache.get("400"))
        assertEquals(listOf("gn:400" to true, "gn:401" to true), deltas.single().infoDeltas.map { it.id to it.landscape })
    }
}
