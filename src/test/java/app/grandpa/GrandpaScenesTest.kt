package app.grandpa

import mood.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtil
import scene.landscape.VillageKit
import java.time.LocalDate
import java.time.ZoneOffset
import time.TimeUtil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {
    private val village = VillageKit()
    private val grandpa = village.life.getGrandpa()
    private val controller = SceneController(grandpa)

    @Test
    fun driverChoosesScenesByTheRegistrysConditions() {
        // The location's current weather is set on the context and then changed in place below.
        val weather = Location(LocationManager(), "village").also { village.context.setLocation(it) }.weather.current.weather
        val season = village.context.weather.day
        season.setSeasonId("winter")
        weather.temperature.value = -20f
        // In winter at -20 he skates but builds no snowman; at -5 the snowman is allowed.
        assertTrue(controller.isSceneAllowed("grandpa_ice_skating"))
        assertFalse(controller.isSceneAllowed("grandpa_snowman"))
        weather.temperature.value = -5f
        assertTrue(controller.isSceneAllowed("grandpa_snowman"))
        season.setSeasonId("summer")
        weather.sky.clouds = "overcast"
        // In summer under an overcast sky neither skating nor the shaman is allowed; a clear sky
        // allows the shaman.
        assertFalse(controller.isSceneAllowed("grandpa_ice_skating") || controller.isSceneAllowed("grandpa_shaman"))
        weather.sky.clouds = "clear"
        assertTrue(controller.isSceneAllowed("grandpa_shaman"))
        // He swims in warm water: the air's warmth counts only when the water's is not known.
        weather.temperature.value = 25f
        assertTrue(controller.isSceneAllowed("grandpa_swimming"))
        weather.water.swimmingTemperature.value = 18f
        // With the air at 25 but the water at 18, the water decides and he does not swim.
        assertFalse(controller.isSceneAllowed("grandpa_swimming"))
        // At night grandpa sleeps.
        village.context.weather.isDay = false
        assertFalse(controller.isSceneAllowed("grandpa_walk_around_house"))
    }

    @Test
    fun theLocationsSeasonMapAndNightReachTheDriversChoice() {
        /** Shows the village for a place with the season [map] where the sun stands [hours] past noon now; its season. */
        fun show(map: String, hours: Int): String {
            // Fifteen degrees per hour puts local noon plus hours at this longitude; +540 keeps
            // the value non-negative before % and the -180 maps it to -180..179. At 09 GMT and
            // hours 0: (12 - 9) * 15 + 540 = 585, % 360 = 225, - 180 = 45.
            val longitude = ((12 + hours - TimeUtil.hourOfDay(TimeUtil.nowGmt())) * 15 + 540) % 360 - 180
            // Two calls with a different map or longitude never share a location id.
            val id = "${map.hashCode()}/$longitude"
            LocationInfoCache.put(LocationInfo(ServerLocationInfo(JsonUtil.parseObject("""{"id":"$id","latitude":50,"longitude":$longitude,"season_map":"$map"}"""))))
            village.context.setLocation(Location(LocationManager(), "village").also { it.select(id) })
            village.run(100)
            return village.context.weather.day.getSeasonId()
        }
        // Month and day as "MM.dd", e.g. March 5 gives "03.05".
        fun key(date: LocalDate) = "%02d.%02d".format(date.monthValue, date.dayOfMonth)
        val today = LocalDate.now(ZoneOffset.UTC)
        // The entry that starts today holds; before the map's first entry, the year's last one does.
        assertEquals("naked", show("01.01:winter/${key(today)}:naked", 0))
        assertEquals("winter", show("${key(today.plusDays(1))}:spring/12.31:winter", 0))
        // At hours 0, local noon, the walk round the house is allowed.
        assertTrue(controller.isSceneAllowed("grandpa_walk_around_house"))
        // At midnight the grandparents sleep.
        show("01.01:summer", 12)
        assertFalse(controller.isSceneAllowed("grandpa_walk_around_house"))
    }

    @Test
    fun driverGoesOnAfterASceneThatCancelsItselfButNotAfterAStop() {
        grandpa.runScript(controller)
        // Up to 30,000 is waited for the driver to pick a scene after its pause.
        village.runUntil(30_000) { controller.currentScene is HomeScene }
        controller.currentScene!!.cancel()
        // A scene that cancels itself hands the driver back to its idle script; stopActions leaves
        // no scene at all.
        assertTrue(controller.currentScene is GrandpaIdleScript)
        controller.stopActions()
        assertNull(controller.currentScene)
    }

    @Test
    fun driverRunsASceneOfTheSeasonAfterAPauseAndRidesWithTheSleighClip() {
        // A cool rainy day: no sunbathing, swimming or workout, which change his clothes.
        village.context.getLocation().weather.current.weather.apply { temperature.value = 10f; sky.precipitation.mode = "rain" }
        grandpa.runScript(controller)
        // Right after the start the driver idles; a scene follows only after the pause.
        assertTrue(controller.currentScene is GrandpaIdleScript)
        village.runUntil(30_000) { controller.currentScene is HomeScene }
        val scene = controller.currentScene as HomeScene
        // Skating is for the winter only.
        assertFalse(scene is IceSkatingScene)
        village.runUntil { scene.commandTrace.size > 2 }
        // Fishing, drawn among the others, dresses him as the fisherman; every other scene in his own skeleton.
        val fishing = scene is GrandpaFishing
        // The first two commands are always the skeleton and then the default skin.
        assertEquals(listOf(if (fishing) "SKEL_FISHERMAN 0" else "SKEL_MAN 0", "SKIN_DEFAULT 0"), scene.commandTrace.take(2))
        assertEquals(if (fishing) "fisherman.skel" else "grandpa.skel", grandpa.spine.skeletonName)
        assertEquals("default", grandpa.spine.skeleton.skin)

        // With riding set, startAnimation plays the clip as a single-animation scene on track 0.
        controller.setRiding(true)
        controller.stopActions()
        controller.startAnimation("sleigh/idle")
        village.run(500)
        assertTrue(controller.currentScene is SingleAnimationScene)
        assertEquals("sleigh/idle", grandpa.spine.state.getCurrent(0)!!.animationName)
    }

    @Test
    fun walkAroundWalksRoundTheHouseOnceAndEnds() {
        val scene = GrandpaWalkAround(controller, grandpa)
        grandpa.runScript(scene)
        village.runUntil { scene.isFinished }
        // A walk that waits for a turn is taken again after it: the round is walked once, ending at the door.
        assertEquals(listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "WALK $it" }, scene.commandTrace.filter { it.startsWith("WALK") }.distinct())
        // WALK 10 occurs only once in the whole trace.
        assertEquals(1, scene.commandTrace.count { it == "WALK 10" })
    }

    @Test
    fun testbedComesOutAndWalksToNode23MovedBy100() {
        val testbed = GrandpaTestbed(controller, grandpa, Mood(village.landscape.getView()), 0)
        grandpa.runScript(testbed)
        // Stops once finished, or in state 3 after the walk to node 23 has been given.
        village.runUntil { testbed.isFinished || testbed.currentState == 3 && "WALK_OFFSET 23" in testbed.commandTrace }
        // He ends 100 units right of node 23, within 3.
        assertEquals(village.life.paths.getNode(23).position.x + 100f, grandpa.worldX, 3f)
    }

    @Test
    fun homeInDarkensWithItsClipAndPullsHimNoFurtherThanTheDoor() {
        // The testbed goes in by the pig's door clip, the longest home-in: three seconds here.
        grandpa.spine.stateData.addEvent("home_in/scene_pig", 90, "door")
        val testbed = GrandpaTestbed(controller, grandpa, Mood(village.landscape.getView()), 0)
        grandpa.runScript(testbed)
        testbed.queueState(500)
        village.runUntil { testbed.currentState == 500 && grandpa.spine.state.getCurrent(0)?.animationName == "home_in/scene_pig" }
        val entry = grandpa.spine.state.getCurrent(0)!!
        entry.trackTime = 0.3f
        village.run(100)
        // The tint's first value is one minus the clip time: a track time of 0.4 gives 0.6, within
        // 0.05.
        assertEquals(1f - entry.trackTime, testbed.getTint().values[0], 0.05f)
        val door = village.life.paths.getNode(2).position
        // Placed 50 units past the door late in the clip, he is pulled back to the door's x and no
        // further.
        grandpa.worldX = door.x + 50f
        entry.trackTime = 2.5f
        village.run(100)
        assertEquals(door.x, grandpa.worldX, 1f)
    }
}

@RunWith(RobolectricTestRunner::class)
class GrandpaOutdoorScenesTest {
    private val village = VillageKit()
    private val grandpa = village.life.getGrandpa()
    private val controller = SceneController(grandpa)
    private val mood = Mood(village.landscape.getView())

    @Test
    fun iceSkatingWalksToSpot18AndSkatesItsFigures() {
        val scene = IceSkatingScene(controller, grandpa, mood)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2000 }
        assertEquals("skates/start", grandpa.spine.state.getCurrent(0)!!.animationName)
        assertEquals(village.life.paths.getNode(18).position.x, grandpa.worldX, 3f)
        village.runUntil { scene.commandTrace.count { it.startsWith("STATE_2000") } == 3 }
        // The number after the space in the last trace entry is a figure from 2 to 5.
        assertTrue(scene.commandTrace.last().substringAfter(' ').toInt() in 2..5)
    }

    @Test
    fun wanderPlaysItsMiniScenesAndGoesHomeWithTheUmbrellaInTheRain() {
        val scene = GrandpaWander(controller, grandpa, mood)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2000 }
        assertTrue(scene.trackAnimations[0].startsWith("mini_scene/"))
        village.landscape.getView().dispatch(events.EventBus.Event("rain"))
        village.runUntil { scene.isFinished }
        // containsAll checks only that all four occur, not their order.
        assertTrue(scene.commandTrace.containsAll(listOf("UMBRELLA_OPEN 0", "ROUTE 2", "UMBRELLA_CLOSE 0", "HOME_IN 0")))
    }

    @Test
    fun mushroomsArePluckedWithTheBasketUntilTheRain() {
        val scene = GrandpaMushrooms(controller, grandpa, mood)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState in 2000..2001 }
        assertTrue(grandpa.spine.state.getCurrent(0)!!.animationName.startsWith("pluck_the_mushroom/"))
        assertTrue("basket" in scene.attachments)
        village.landscape.getView().dispatch(events.EventBus.Event("rain"))
        village.runUntil { scene.isFinished }
        assertTrue(scene.commandTrace.containsAll(listOf("RUN_MODE 0", "ROUTE 2", "HOME_IN 0")))
    }

    @Test
    fun coffeeEndsInTheRainAndIsNotUpdatedAfterItsCupIsGone() {
        val scene = CoffeeScene(controller, grandpa, mood)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2000 && "cup_of_coffee" in scene.attachments }
        village.landscape.getView().dispatch(events.EventBus.Event("rain"))
        // The ticks after the scene's end find no disposed cup to fade.
        village.runUntil { scene.isFinished }
        village.run(1000)
    }

    @Test
    fun wellWalksToNode33AndTakesWaterWithTheWell() {
        val well = village.actor("well_spn")
        val scene = GrandpaWell(controller, grandpa)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2000 }
        assertEquals(village.life.paths.getNode(33).position.x, grandpa.worldX, 3f)
        assertEquals("well/take_water", grandpa.spine.state.getCurrent(0)!!.animationName)
        // The well plays its own clip while he takes water.
        assertEquals("animation", well.spine.state.getCurrent(0)!!.animationName)
        village.runUntil { scene.isFinished }
        assertTrue(scene.commandTrace.containsAll(listOf("HOME_OUT 1", "WALK 33", "WALK 2", "HOME_IN 0")))
    }

    @Test
    fun pigPursuitRunsAfterThePigAlongTheRoute() {
        val pig = village.life.spineActor
        val scene = GrandpaPigPursuit(controller, grandpa)
        grandpa.runScript(scene)
        // Waits until the pig has been given a clip.
        village.runUntil { scene.currentState == 1 && pig.spine.state.getCurrent(0) != null }
        assertEquals("run", scene.moveModeName)
        assertEquals("run", pig.spine.state.getCurrent(0)!!.animationName)
        assertTrue(pig.isVisible && pig.direction == grandpa.direction)
        // The pig runs 200 units from him, in the same direction.
        assertEquals(200f, Math.abs(pig.worldX - grandpa.worldX), 0.01f)
        village.runUntil { scene.isFinished }
    }
}
