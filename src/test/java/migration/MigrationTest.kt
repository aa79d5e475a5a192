/*
 * Checks MigrationController's tasks against a test location setup created and torn down by
 * LocationTests. The migrate helper sets the install version, seeds a provider id on the geo
 * location, runs all migration tasks in one CompositeTask and asserts the id moved to
 * WeatherManager. The tests check which steps run for an old install, that they do not run twice,
 * that a new install only gets the provider move, and that a moved id and renamed landscape
 * references survive restarts and reach the options database.
 */
package migration

import core.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationTests
import yo.lib.mp.model.location.LocationTests.manager
import yo.lib.mp.model.location.LocationTests.run
import yo.lib.mp.model.location.LocationTests.waitFor
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /**
     * Lazy so the context is read only after Robolectric is set up; the parent folder is created
     * so writeText can make the file.
     */
    private val weatherDb by lazy { AppContext.getContext().getDatabasePath("weather.db").apply { parentFile?.mkdirs() } }

    @Before
    fun setUp() = LocationTests.setUp()

    @After
    fun tearDown() {
        // Resets the global provider id that migrate moves there, so later tests start from the
        // default.
        WeatherManager.setProviderId("current", "default")
        LocationTests.tearDown()
    }

    /**
     * Each run recreates the weather database file, so a later check for the file shows whether
     * the drop step ran.
     */
    private fun migrate(installVersionCode: Int) {
        GeneralOptions.installVersionCode = installVersionCode
        GeneralOptions.wasAnyLandscapeSelected = true
        weatherDb.writeText("")
        manager.geoLocationInfo.setProviderId("current", "foreca")
        CompositeTask().also { MigrationController().addMigrationTasks(it) }.run()
        assertEquals("foreca", WeatherManager.getProviderId("current"))
        assertNull(manager.geoLocationInfo.getProviderId("current"))
    }

    @Test
    fun anOldInstallTakesEachStepOnceAndANewInstallOnlyTheProviderMove() {
        // Seeds values that the old-install steps are expected to change: launch count 5 becomes
        // the session count, and offer count 9 is reset to 0.
        GeneralSettings.launchCount = 5
        GeneralOptions.setNextOfferLaunchCount("photoLandscape", 9)
        val ocean = LandscapeInfo("com.yowindow.ocean").also { LandscapeInfoCollection.put(it) }
        val town = LandscapeInfo("com.yowindow.town").also { LandscapeInfoCollection.put(it) }
        // A six-element transform on orientation 1 is cleared by the migration.
        town.getOrientationInfo(1).transform = FloatArray(6)
        // Install version 600 is an old install, so every step runs.
        migrate(600)
        assertEquals(5, GeneralSettings.activitySessionCount)
        assertTrue(GeneralOptions.seenLandscapeButtonMoved_2_35)
        assertFalse(GeneralOptions.wasAnyLandscapeSelected)
        assertEquals(0, GeneralOptions.getNextOfferLaunchCount("photoLandscape"))
        assertEquals(7, ocean.trialDaysCounter)
        assertNull(town.getOrientationInfo(1).transform)
        assertFalse(weatherDb.exists())
        assertTrue(GeneralSettings.isFixAerisStationPrefixesMigrated)
        // One step finishes asynchronously and sets this flag when done, so the test waits for it
        // before migrating again.
        waitFor { GeneralSettings.getBoolean("upgraded_to_2_29_16", false) }
        // On a second run the done steps are skipped: the landscape-selected flag stays true and
        // the database file is kept.
        migrate(600)
        assertTrue(GeneralOptions.wasAnyLandscapeSelected)
        assertTrue(weatherDb.exists())
        // Clearing the dropped flag shows that version 1800 skips the drop itself, not just
        // because it already ran.
        GeneralSettings.setBoolean("weather_database_droped", false)
        migrate(1800)
        assertTrue(weatherDb.exists())
    }

    @Test
    fun theMovedProviderIdStaysClearedAfterARestart() {
        manager.geoLocationInfo.setProviderId("forecast", "yrno")
        manager.geoLocationInfo.apply()
        // The id is moved after one restart and must still be missing after the next one, so the
        // cleared value has been persisted.
        LocationTests.restart()
        ProviderIdMigrationTask().run()
        LocationTests.restart()
        assertNull(manager.geoLocationInfo.getProviderId("forecast"))
        WeatherManager.setProviderId("forecast", "default")
    }

    @Test
    fun theRenameMovesLocalLandscapeReferencesToTheNewFolderAndSavesThem() {
        val prague = LocationInfoCache.get("gn:3067696")
        prague.landscapeId = "/sdcard/YoWindow/p1.ywlj"
        prague.apply()
        manager.geoLocationInfo.landscapeId = "file:///sdcard/YoWindow/p2.ywlj"
        UnlimitedLandscapeReferencesRenameTask().run()
        assertEquals("/sdcard/YoWindowWeather/p1.ywlj", prague.landscapeId)
        assertEquals("file:///sdcard/YoWindowWeather/p2.ywlj", manager.geoLocationInfo.landscapeId)
        assertEquals("com.yowindow.valley", LocationInfoCache.get("gn:2775220").landscapeId)
        assertTrue(GeneralSettings.getBoolean("unlimited_landscape_references_migrated", false))
        val rows = MpOptionsDatabaseAccess.db.locationInfoQueries
        // The rename is written to the database asynchronously, so the row is polled until its
        // JSON holds the new folder.
        waitFor { rows.selectById("gn:3067696").executeAsOneOrNull()?.json?.contains("YoWindowWeather/p1") == true }
        // Clears the reference so the shared geo location does not carry it into other tests.
        manager.geoLocationInfo.landscapeId = null
    }
}
