/*
 * Exercises the model's persisted options, general settings, landscape choice, showcase download
 * and radar loading against loopback servers under Robolectric. Each test starts with startModel,
 * which points the app at the loopback servers and waits for the model. Each test ends with
 * settleModel, so a save started in one test cannot finish inside the next. Asynchronous work is
 * driven either by run() on a task or by idleUntil, which polls the main looper until a flag or a
 * file appears. Results are checked by reading back the JSON the model writes to disk.
 */
package yo.lib.mp.model

import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.json.JsonUtil
import server.LoopbackServers
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.NativeLandscapeDescription
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.OptionsLoadTask
import yo.lib.mp.model.radar.YoRadar

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * A getter, so every use reads YoModel.options afresh instead of holding one instance across
     * tests.
     */
    private val options get() = YoModel.options

    @Before
    fun setUp() = startModel()

    @After
    fun tearDown() = settleModel()

    /**
     * Two option changes in a row must be coalesced into a single save task, and the finish delta
     * must mark options as written but not the weather cache. The second half checks loading. With
     * the main file gone, OptionsLoadTask reads the ".oldFile" copy. highScore comes back as 7.
     * isSeen drops to false because the old JSON lacks it. The unknown eggHunt key "x" survives
     * into writeJson.
     */
    @Test
    fun optionsAreSavedOnceForManyChangesAndReadBack() {
        var saves = 0
        options.onSaveTaskLaunch.add { saves++ }
        var finished: YoModelSaveWatcher.Delta? = null
        YoModel.saveWatcher.onSaveFinish.add { finished = it }
        GameOptions.football.highScore = 42
        GameOptions.football.isSeen = true
        // Waits on the save-finish callback rather than the file, because the delta it carries
        // says which stores were written.
        idleUntil { finished != null }
        assertTrue(finished!!.options && !finished!!.weatherCache && saves == 1)
        val json = JsonUtil.parse(File(options.path).readText())
        assertEquals("42", JsonUtil.findString(json, "game/football/highScore"))
        // Deleting the main file is what makes the load read the ".oldFile" text written next.
        File(options.path).delete()
        File(options.path + ".oldFile").writeText("""{"game":{"football":{"highScore":7}},"eggHunt":{"welcomeSeen":true,"x":1}}""")
        OptionsLoadTask().run()
        assertEquals(7L, GameOptions.football.highScore)
        // isSeen was set true above. Reading false here shows loading replaced the in-memory value
        // instead of keeping it.
        assertFalse(GameOptions.football.isSeen)
        assertTrue(EggHuntOptions.isWelcomeSeen)
        assertEquals("1", JsonUtil.findString(options.writeJson(), "eggHunt/x"))
        // Assigning malformed JSON must leave the already parsed welcome flag untouched, as the
        // next assert expects.
        EggHuntOptions.jsonString = "{bad"
        assertTrue(EggHuntOptions.isWelcomeSeen)
    }

    /**
     * The welcome flag must appear under eggHunt/welcomeSeen in writeJson. After an unparseable
     * file is loaded, the next save writes a fresh file holding 42, and the bad text is kept as
     * ".oldFile" rather than lost.
     */
    @Test
    fun theWelcomeFlagIsWrittenAndAnUnreadableFileIsKeptBesideTheNextSave() {
        EggHuntOptions.isWelcomeSeen = true
        assertEquals("true", JsonUtil.findString(options.writeJson(), "eggHunt/welcomeSeen"))
        // Lets the welcome-flag save finish first; otherwise it could overwrite the "{bad" text
        // written next.
        settleModel()
        File(options.path).writeText("{bad")
        OptionsLoadTask().run()
        GameOptions.football.highScore = 42
        // The save is asynchronous, so this polls the file, and looking for "42" tells the new
        // save apart from the bad text.
        idleUntil { File(options.path).let { it.isFile && it.readText().contains("42") } }
        assertEquals("{bad", File(options.path + ".oldFile").readText())
    }

    /**
     * whenVacant calls back once no save is running, so the first count of 1 comes after the
     * startup saves drain. resetTrialStart must start an options save. Once that save finishes,
     * the second whenVacant is asserted right away, with no idling, so the watcher must already be
     * vacant and call back at once. The written file must then hold license/trialStartGmt.
     */
    @Test
    fun licenceChangesAndVacancyReachTheSaveWatcher() {
        var vacant = 0
        YoModel.saveWatcher.whenVacant { vacant++ }
        idleUntil { vacant == 1 }
        var optionsSaved = false
        YoModel.saveWatcher.onOptionsSaveFinish.add { optionsSaved = true }
        YoModel.licenseManager.resetTrialStart()
        idleUntil { optionsSaved }
        YoModel.saveWatcher.whenVacant { vacant++ }
        assertEquals(2, vacant)
        assertNotNull(JsonUtil.findString(JsonUtil.parse(File(options.path).readText()), "license/trialStartGmt"))
    }

    /**
     * Fresh settings read launchCount 0, lastVersionCode -1 and the "all" fetch policy. A Long
     * timestamp beyond the Int range must come back exactly. The last assert expects "de" to
     * survive setString with that name and null.
     */
    @Test
    fun generalSettingsKeepTypedValues() {
        assertEquals(0L, GeneralSettings.launchCount)
        assertEquals(-1, GeneralSettings.lastVersionCode)
        assertEquals(GeneralSettings.RU_CONFIG_FETCH_POLICY_ALL, GeneralSettings.ruConfigFetchPolicy)
        GeneralSettings.activityStopTimestamp = 1_700_000_000_123L
        assertEquals(1_700_000_000_123L, GeneralSettings.activityStopTimestamp)
        GeneralSettings.lastHomeCountryCode = "de"
        GeneralSettings.setString("lastHomeCountryCode", null)
        GeneralSettings.serverRootDomain = "a.test"
        GeneralSettings.serverRootDomain = null
        assertNull(GeneralSettings.getString("rootDomain"))
        assertEquals("de", GeneralSettings.lastHomeCountryCode)
    }

    /**
     * A location with no landscape of its own gets the default. An explicit landscapeId on its
     * info wins. "#global" defers to the default. Setting the same default twice fires onChange
     * once. With geolocation on at gn:100, "#home" takes the geo info's own landscape.
     * resolveSelectedLandscapeId prefers it only once landscapeOverridesLocation is set. "#random"
     * picks a native id. The new default "town" must reach the repository's options file.
     */
    @Test
    fun landscapeOfALocationFollowsBindingsGlobalHomeAndRandom() {
        val manager = YoModel.landscapeManager
        val locations = YoModel.locationManager
        // The info is built from the bare id "100", yet the lookups below reach it as "gn:100".
        val info = LocationInfo(ServerLocationInfo(JsonUtil.parseObject("""{"id":"100"}""")))
        LocationInfoCache.put(info)
        assertEquals(manager.defaultLandscapeId, manager.findLandscapeIdForLocationId("gn:200"))
        info.landscapeId = NativeLandscapeIds.ID_LANDSCAPE_OCEAN
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_OCEAN, manager.findLandscapeIdForLocationId("gn:100"))
        info.landscapeId = "#global"
        var changes = 0
        manager.onChange.add { changes++ }
        manager.setDefaultLandscapeId(NativeLandscapeIds.ID_LANDSCAPE_TOWN)
        manager.setDefaultLandscapeId(NativeLandscapeIds.ID_LANDSCAPE_TOWN)
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_TOWN, manager.findLandscapeIdForLocationId("gn:100"))
        assertEquals(1, changes)
        locations.isGeoLocationEnabled = true
        locations.geoLocationInfo.locationId = "gn:100"
        locations.geoLocationInfo.landscapeId = NativeLandscapeIds.ID_LANDSCAPE_AIRPORT
        // The finally block turns geolocation off again, even when an assert fails, so it is not
        // left on for the rest of the test and teardown.
        try {
            assertEquals(NativeLandscapeIds.ID_LANDSCAPE_AIRPORT, manager.findLandscapeIdForLocationId("#home"))
            info.landscapeId = NativeLandscapeIds.ID_LANDSCAPE_OCEAN
            assertEquals(NativeLandscapeIds.ID_LANDSCAPE_OCEAN, manager.getSelectedLandscapeId())
            locations.geoLocationInfo.landscapeOverridesLocation = true
            assertEquals(NativeLandscapeIds.ID_LANDSCAPE_AIRPORT, manager.resolveSelectedLandscapeId())
        } finally {
            locations.isGeoLocationEnabled = false
        }
        assertTrue(manager.resolveLandscapeId("#random") in NativeLandscapeIds.IDS)
        idleUntil { File(LandscapeRepository.optionsPath).let { it.isFile && it.readText().contains("town") } }
    }

    /**
     * The payload's first group is premium, but landscape 3 carries its own is_premium false. The
     * expected flags are read per id after mapping each numeric id through
     * resolvePhotoLandscapeId. A forced version check must send exactly one request, whose query
     * is only version_only=true.
     */
    @Test
    fun showcaseSyncsWithTheLandscapeServer() {
        LoopbackServers.put("landscape", "/api/showcase", """{"version_timestamp":"v1","groups":[
            {"is_premium":true,"landscapes":[{"id":1},{"id":2},{"id":3,"is_premium":false}]},{"is_premium":false,"landscapes":[{"id":4},{"id":5}]}]}""")
        val repository = LandscapeShowcaseRepository()
        assertTrue(LoadShowcaseTask(repository).run().isSuccess())
        assertEquals("v1", repository.showcaseModel.serverModel.versionTimestamp)
        val premium = (1..5).map { LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId("$it"))!!.serverInfo!!.premium }
        assertEquals(listOf(false, true, false, false, false), premium)
        val requests = LoopbackServers.requests.size
        LoadShowcaseTask(repository).apply { forceVersionCheck = true }.run()
        assertEquals(listOf("version_only=true"), LoopbackServers.requests.drop(requests).map { it.substringAfter('?') })
        // Once showcase.json is written, a fresh repository loads from it without touching the
        // server. The request count rises only by the version check.
        idleUntil { File(PlatformPaths.filesDirPath, "showcase.json").isFile }
        val cached = LandscapeShowcaseRepository()
        assertTrue(LoadShowcaseTask(cached).run().isSuccess() && cached.showcaseModel.isLoaded)
        assertEquals(requests + 1, LoopbackServers.requests.size)
        // With the stored records deleted and the server answering an empty array, the load must
        // fail with showcaseDownloadError.
        LoopbackServers.put("landscape", "/api/showcase", "[]")
        val failed = LoadShowcaseTask(LandscapeShowcaseRepository().apply { deleteShowcaseRecords() }).run()
        assertEquals("showcaseDownloadError", failed.error?.id)
    }

    /**
     * A native description yields a localPath under "landscape/" and a sealed manifest, so
     * changing isPanDownAllowed throws IllegalStateException. findShortId maps a native id to its
     * short name and throws for a non-native id such as "p1".
     */
    @Test
    fun nativeLandscapeInfoComesFromItsManifest() {
        val id = NativeLandscapeIds.ID_LANDSCAPE_VILLAGE
        val info = NativeLandscapeDescription("""{"id":"$id","name":"Village"}""").createInfo()
        assertEquals("landscape/village", info.localPath)
        assertTrue(info.manifest.isSealed && !info.manifest.isPanDownAllowed)
        assertThrows(IllegalStateException::class.java) { info.manifest.isPanDownAllowed = true }
        assertEquals("sky", NativeLandscapeIds.findShortId(NativeLandscapeIds.ID_LANDSCAPE_SKY))
        assertThrows(RuntimeException::class.java) { NativeLandscapeIds.findShortId("p1") }
    }

    /**
     * Remote config supplies the radar ids Base64-encoded. While /credentials is not served, a
     * load leaves capabilities null. Once credentials matching those ids are served, the load
     * authenticates. The capabilities then resolve the current time: with current 0 and available
     * [a, b], getCurrent gives "a". Zeroing the token timestamp makes the next load fetch a
     * different token. A config string that is not Base64 parses to null.
     */
    @Test
    fun radarCapabilitiesLoadWithTheConfiguredCredentials() {
        fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        fetchRemoteConfig("network_id_new" to base64("u1"), "content_provider_id_new" to base64("p1"))
        LoopbackServers.put("radar", "/api/v1/capabilities", """{"images":[{"id":"radar","times":{"updated":"t","current":0,"available":["a","b"]}}]}""")
        // load() returns its task, which is awaited here rather than started again through run().
        YoModel.radar.load().let { idleUntil { it.isFinished } }
        assertNull(YoModel.radar.capabilities)
        LoopbackServers.put("radar", "/credentials", """{"user":"u1","password":"p1"}""")
        YoModel.radar.load().let { idleUntil { it.isFinished } }
        assertTrue(YoModel.radar.isAuthenticationDatValid)
        assertEquals("a", YoModel.radar.capabilities!!.data.findLayer("radar")!!.times!!.getCurrent())
        val token = YoModel.radar.authenticationData!!.accessToken
        YoModel.radar.authenticationData!!.timestamp = 0L
        YoModel.radar.load().let { idleUntil { it.isFinished } }
        assertTrue(YoModel.radar.isAuthenticationDatValid && YoModel.radar.authenticationData!!.accessToken != token)
        assertNull(YoRadar.parseConfigString("%%"))
    }
}
