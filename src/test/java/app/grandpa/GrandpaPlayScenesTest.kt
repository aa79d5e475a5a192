/*
 * Plays grandpa's scenes that need props or partners: the dog fetch game with the village dog's
 * EntranceScript, the artist, fishing, mowing, digging and the apple tree. The init gives the life
 * its pig and its door. It starts the SceneController on grandpa so runScene can hand it scenes,
 * and it writes grandpa.zip with an atlas, image and skeleton for him and each prop. until steps
 * the village like runUntil, but a timeout is rethrown with the scene's trace, state and clip
 * attached.
 */
package app.grandpa

import events.EventBus
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import mood.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit
import sound.SoundPlayer
import village.entrance.EntranceScript

@RunWith(RobolectricTestRunner::class)
class GrandpaPlayScenesTest {
    private val village = VillageKit()
    private val grandpa = village.life.getGrandpa()
    private val controller = SceneController(grandpa)
    private val mood = Mood(village.landscape.getView())
    private val player = SoundPlayer().also { village.context.weather.soundPlayer = it }

    init {
        village.life.spineActor = village.actor("pig")
        village.life.houseSpine.root = village.actor("door_spn").also { village.life.houseSpine.setSpine(it.spine) }
        grandpa.runScript(controller)
        // Grandpa's files with the props his scenes load.
        val names = listOf("grandpa", "stick", "sosiska", "mower", "chest", "shovel", "diging_add", "tree_add")
        ZipOutputStream(File(village.landscape.dirPath, "grandpa.zip").outputStream()).use { out ->
            names.flatMap { listOf("$it.atlas", "$it.png", "$it.skel") }.forEach { out.putNextEntry(ZipEntry(it)); out.write(ByteArray(32)) }
        }
    }

    private fun clip(track: Int = 0) = grandpa.spine.state.getCurrent(track)?.animationName

    /**
     * Catches the IllegalStateException that runUntil throws when it gives up, and wraps it so the
     * message shows where the scene stopped.
     */
    private fun VillageKit.until(scene: HomeScene, maxMs: Long = 60_000, done: () -> Boolean) = try { runUntil(maxMs, done = done) } catch (e: IllegalStateException) { throw IllegalStateException(scene.commandTrace.toString() + " " + scene.currentState + " " + clip(), e) }

    private fun rain() = village.landscape.getView().dispatch(EventBus.Event("rain"))

    @Test
    fun dogFetchGameThrowsForTheWaitingDogAndEndsWithPetting() {
        val dogController = village.dogController
        // Started in place (1) without waiting for the dog to be ready (2): the dog is called in.
        val game = DogFetchGame(controller, grandpa, mood, 3)
        controller.runScene(game)
        village.runUntil { (dogController.getCurrentScript() as? EntranceScript)?.isFetching == true }
        val entrance = dogController.getCurrentScript() as EntranceScript
        // He stands at node 1, and the entrance script has the same variant 3.
        assertEquals(village.life.paths.getNode(1).position.x, grandpa.worldX, 1f)
        assertEquals(3, entrance.getVariant())
        village.until(game) { game.currentState in 2001..2003 }
        // A throw, in states 2001 to 2003, uses either the stick or the sausage clip.
        assertTrue(clip() in listOf("dog/throw_stick", "dog/sosiska"))
        // Waits for state 19, or for state 3 once more than four commands have run, before it asks
        // for petting.
        village.until(game) { game.currentState == 19 || game.currentState == 3 && game.commandTrace.size > 4 }
        game.setPetting(true)
        village.until(game) { game.isFinished }
        assertTrue(game.commandTrace.containsAll(listOf("END_GAME 0", "ROUTE 2", "HOME_IN 0")))
        assertFalse(entrance.isFetching)
        // The end of the game stops the dog's fetching and disposes the stick actor.
        assertTrue(game.getStickActor()!!.isDisposed)
    }

    @Test
    fun dogFetchGamePetsTheWaitingDogWithoutAnotherThrow() {
        val game = DogFetchGame(controller, grandpa, mood, 3)
        controller.runScene(game)
        // Grandpa waits while the dog comes in and waits for him.
        game.startState(4, 600_000)
        village.runUntil { (village.dogController.getCurrentScript() as? EntranceScript)?.isWaiting() == true }
        val posted = ArrayList<String>()
        listOf("dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_go_to_initial", "dog_fetch_throwover_start", "dog_fetch_pet").forEach { name ->
            village.landscape.getView().addListener(name, rs.lib.mp.event.EventListener<EventBus.Event> { posted.add(it.name) })
        }
        // With petting asked for, chooseAction plans a 2005 step and no throw in 2001 to 2003, and
        // it posts none of the fetch events to the landscape.
        game.setPetting(true)
        game.chooseAction()
        assertEquals(listOf<String>(), posted)
        assertTrue(game.hasStep { it.first == 2005 } && !game.hasStep { it.first in 2001..2003 })
    }

    @Test
    fun dogFetchGameShowsTheSausageAtHisHandEachRound() {
        val game = DogFetchGame(controller, grandpa, mood, 3)
        controller.runScene(game)
        val sausage = game.getSosiskaActor()!!
        repeat(2) { round ->
            game.removeCmd()
            // Each round clears the command and starts state 2003 again with 0, then steps 100 ms
            // at a time until the state changes.
            game.startState(2003, 0)
            var ms = 0
            while (game.currentState == 2003) { village.run(100); ms += 100 }
            // The sausage in his hand is hidden once the prop is shown, and the prop eases in.
            assertEquals("round $round", 0f, grandpa.spine.slotColorTransforms.getValue("sosiska")[3])
            // In both rounds the prop must be visible and the state must have lasted more than
            // 1500 ms.
            assertTrue("round $round: $ms ms", sausage.isVisible && ms > 1500)
        }
    }

    @Test
    fun artistPaintsAloneWhenGrandmaDoesNotAnswer() {
        val artist = GrandpaArtist(controller, grandpa, 1, 1)
        controller.runScene(artist)
        // The artist starts at node 7 and opens with the artist/start clip.
        assertEquals(village.life.paths.getNode(7).position.x, grandpa.worldX, 1f)
        village.until(artist) { artist.currentState == GrandpaArtist.ACTION }
        assertEquals("artist/start", clip())
        village.until(artist) { artist.commandTrace.any { it == "ACTION 7" } }
        val paints = artist.commandTrace.filter { it.startsWith("ACTION ") }.map { it.substringAfter(' ').toInt() }
        // Leaving out 14 to 19, the painting actions run 6, then 8 to 13, and 7 last.
        assertEquals(listOf(6) + (8..13).toList() + 7, paints.filter { it !in 14..19 })
        village.until(artist) { artist.isFinished }
        // HOME_IN is the command just before the final one.
        assertEquals("HOME_IN 0", artist.commandTrace.dropLast(1).last())
        // The home-out pair for false has an empty first clip.
        assertEquals(Pair("", "artist/home_out"), artist.getHomeOutAnimation(false))
    }

    @Test
    fun fishingCatchesOrPullsOutGarbageAtSpot18() {
        val scene = GrandpaFishing(controller, grandpa, 1)
        controller.runScene(scene)
        // Fishing starts at node 18 and swaps in the fisherman skeleton.
        assertEquals(village.life.paths.getNode(18).position.x, grandpa.worldX, 1f)
        village.until(scene) { scene.currentState == 2001 }
        assertEquals("fisherman.skel", grandpa.spine.skeletonName)
        assertEquals("fishing_start", clip())
        village.until(scene) { scene.currentState in 2003..2006 }
        val caught = grandpa.spine.attachments["fish"] ?: grandpa.spine.attachments["garbage"]
        // From state 2005 on, the fish or garbage attachment must show one of the listed catches.
        assertTrue(scene.currentState < 2005 || caught in listOf("fish_1", "fish_2", "fish_3", "gold_fish", "banka", "boot", "cola"))
    }

    @Test
    fun mowingComesOutWithTheMowerAndGoesHomeInTheRain() {
        val scene = GrandpaMowing(controller, grandpa, mood)
        controller.runScene(scene)
        village.until(scene) { scene.currentState == 2000 }
        assertEquals("mow/mow", clip())
        // He carries the mower to the lawn and home; the mowing clips hold it.
        assertFalse("mower" in scene.attachments)
        val x = grandpa.worldX
        village.run(3000)
        assertTrue(grandpa.worldX != x)
        rain()
        village.until(scene) { "ROUTE 2" in scene.commandTrace }
        // Rain sends him home along ROUTE 2, carrying the mower again.
        assertTrue("mower" in scene.attachments)
        village.until(scene) { scene.isFinished }
        val trace = scene.commandTrace
        // SHOW_MOWER 1 comes before the first MOWS command, and once more after ACTION 2.
        assertTrue(trace.toString(), trace.indexOf("SHOW_MOWER 1") < trace.indexOfFirst { it.startsWith("MOWS ") } && trace.lastIndexOf("SHOW_MOWER 1") > trace.indexOf("ACTION 2"))
        assertTrue(trace.containsAll(listOf("ROUTE 2", "HOME_IN 0")))
    }

    @Test
    fun diggingDigsAlongItsLineAndRunsHomeInTheRain() {
        val scene = GrandpaDiggingScene(controller, grandpa, mood, 1)
        controller.runScene(scene)
        village.until(scene) { scene.currentState == 2000 }
        assertEquals("diging/dig", clip())
        // Rain cuts the digging short, and he goes home along ROUTE 2.
        rain()
        village.until(scene) { scene.isFinished }
        assertTrue(scene.commandTrace.toString(), scene.commandTrace.containsAll(listOf("ROUTE 2", "HOME_IN 0")))
    }

    @Test
    fun appleTreeIsKickedWithTheTreeInWinterWithoutApples() {
        val tree = village.actor("tree_spn")
        village.context.weather.day.setSeasonId("winter")
        val scene = AppleTreeScene(controller, grandpa, mood, 1)
        controller.runScene(scene)
        // In winter the tree's apple_1 slot is fully transparent from the start.
        assertEquals(0f, tree.spine.slotColorTransforms.getValue("apple_1")[3])
        village.until(scene) { scene.currentState == 2000 && scene.currentCmd != 4 }
        assertEquals("mini_scene/kick_the_winter_tree", clip())
        assertEquals("kick_winter_tree", tree.spine.state.getCurrent(0)!!.animationName)
        // Waits for a kick sound or for the kick state to end, whichever comes first.
        village.runUntil { player.played.any { it.startsWith("kick") } || scene.currentState != 2000 }
        // After the kicks and shakes he goes home by himself.
        village.until(scene) { scene.isFinished }
        assertTrue(scene.commandTrace.containsAll(listOf("ACTION 1", "ACTION 2", "ROUTE 2", "HOME_IN 0")))
        // The tree goes back to its idle clip once he is home.
        assertEquals("idle", tree.spine.state.getCurrent(0)!!.animationName)
    }

    @Test
    fun dogFetchGameCallsInTheDogBackFromItsVisitAndPlaysToTheEnd() {
        // The dog has been in the village and is away again; grandpa comes out to play, as his driver starts the game.
        village.dogController.actor.load { }
        village.runUntil { village.dogController.actor.spine.isLoaded }
        val game = DogFetchGame(controller, grandpa, mood, 0)
        controller.runScene(game)
        village.runUntil { (village.dogController.getCurrentScript() as? EntranceScript)?.isFetching == true }
        val entrance = village.dogController.getCurrentScript() as EntranceScript
        var thrown = false
        // thrown latches once the stick is seen visible during a throw; it is checked on every
        // step because the throw states pass long before the game ends.
        village.until(game, 600_000) { thrown = thrown || game.currentState in 2001..2002 && game.getStickActor()!!.isVisible; game.isFinished }
        assertTrue(thrown && !game.isCancelled && game.commandTrace.containsAll(listOf("END_GAME 0", "HOME_IN 0")))
        // The dog's entrance trace shows that it took the stick or jumped for it.
        assertTrue(entrance.commandTrace.any { it.startsWith("TAKE_STICK") || it.startsWith("JUMP") })
        assertFalse(entrance.isFetching)
    }
}
