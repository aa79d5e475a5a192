/*
 * Plays grandpa's outdoor scenes in a VillageKit: the workout variants, swimming and the duck
 * jump, and the kite. Each test starts a HomeScene through run and steps the village until a state
 * is reached. It then checks his skin, the track 0 clip, his position, the props beside him and
 * the commandTrace. The pig and the door are set on the life as its spine actor and house root,
 * and a SoundPlayer on the weather records the sounds played.
 */
package app.grandpa

import events.EventBus
import mood.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.spine.SpineObject
import scene.landscape.VillageKit
import sound.SoundPlayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

@RunWith(RobolectricTestRunner::class)
class GrandpaActiveScenesTest {
    private val village = VillageKit().also {
        it.life.spineActor = it.actor("pig")
        it.life.houseSpine.root = it.actor("door")
    }
    private val grandpa = village.life.getGrandpa()
    private val controller = SceneController(grandpa)
    private val mood = Mood(village.landscape.getView())
    private val sounds = SoundPlayer().also { village.context.weather.soundPlayer = it }

    /**
     * Gives the name of the clip on track 0, or null when nothing plays there.
     */
    private fun clip() = grandpa.spine.state.getCurrent(0)?.animationName

    private fun run(scene: HomeScene): HomeScene = scene.also { grandpa.runScript(it) }

    @Test
    fun workoutVariantsPlayTheirExercisesInTheOutfitOfTheMood() {
        village.context.weather.day.setSeasonId("winter")
        val winter = run(GrandpaWorkoutActor(controller, grandpa, 1, mood, 1))
        village.runUntil(120_000) { winter.currentState == GrandpaWorkoutActor.MOONWALK_R }
        // The winter run dresses him in sport2, and the moonwalk to the right carries him more
        // than 50 px.
        assertEquals("sport2", grandpa.spine.skeleton.skin)
        val start = grandpa.worldX
        village.runUntil { winter.currentState == GrandpaWorkoutActor.MOONWALK_L }
        assertTrue(grandpa.worldX - start > 50f)
        village.runUntil(120_000) { winter.isFinished }
        assertTrue(winter.commandTrace.containsAll(listOf("SIT_UP 0", "HEADSTAND 0", "BREATH 0", "HOME_IN 0")))
        assertEquals(2, winter.commandTrace.count { it.startsWith("WHEEL ") })

        mood.outfit = Mood.MoodType.NAKED
        // The naked outfit gives a naked_ skin and leads through the stretch into one of the lotos
        // clips.
        val lotus = run(GrandpaWorkoutActor(controller, grandpa, 2, mood))
        village.runUntil { lotus.currentState == 501 }
        assertTrue(grandpa.spine.skeleton.skin!!.startsWith("naked_"))
        village.runUntil { lotus.currentState == 1009 }
        assertEquals("stretch", clip())
        village.runUntil(120_000) { lotus.currentState in GrandpaWorkoutActor.LOTOS1_START..GrandpaWorkoutActor.LOTOS2_STOP }
        assertTrue(clip()!!.startsWith("fitness/lotos_"))

        mood.outfit = Mood.MoodType.HEADBAND
        mood.level = 0f
        val plain = run(GrandpaWorkoutActor(controller, grandpa, 0, mood))
        // With the headband outfit at mood level 0, he works out in the sport skin and skips the
        // stretch.
        village.runUntil { plain.currentState in GrandpaWorkoutActor.WORKOUT1..GrandpaWorkoutActor.WORKOUT4 }
        assertEquals("sport", grandpa.spine.skeleton.skin)
        assertTrue(clip()!!.startsWith("fitness/workout_"))
        assertFalse("STRETCH 0" in plain.commandTrace)
    }

    @Test
    fun swimmingJumpsInWithASplashSwimsAndLeavesTheWaterInTheRain() {
        mood.level = 0.1f
        val scene = run(GrandpaSwimming(controller, grandpa, false, mood, 1))
        // State 2000 is the jump; he is undressed and tries the water before it.
        village.runUntil { scene.currentState == 2000 }
        assertEquals("swimming/jump_water", clip())
        assertTrue(scene.commandTrace.containsAll(listOf("SKIN_NAKED 0", "TRY_WATER 0")))
        val x = grandpa.worldX
        village.runUntil { scene.currentState != 2000 }
        // The jump carries him 164.06 px to the right, within 1 px.
        assertEquals(x + 164.06248f, grandpa.worldX, 1f)
        // The splash is a sibling actor named splash, shown and playing its animation clip; its
        // sound is heard within 2 s.
        val splash = grandpa.parent!!.children.first { it.name == "splash" } as LandscapeActor
        assertTrue(splash.isVisible)
        assertEquals("animation", (splash.content as SpineObject).state.getCurrent(0)?.animationName)
        village.run(2000)
        assertTrue(sounds.played.any { it.startsWith("village/village_splash.ogg") })

        village.landscape.getView().dispatch(EventBus.Event("rain"))
        village.runUntil(120_000) { scene.isFinished }
        assertTrue(scene.commandTrace.containsAll(listOf("COME_ASHORE 0", "WALK 2", "HOME_IN 0")))
        // Rain ends the swim early: he comes ashore and walks home, and the trace holds no SWIM
        // 120.
        assertFalse("SWIM 120" in scene.commandTrace)
    }

    @Test
    fun duckJumpsInWithItsSplashAndSwimsOff() {
        val scene = run(GrandpaSwimming(controller, grandpa, true, mood, 1))
        village.runUntil { scene.currentState == 2000 }
        assertEquals("duck/jump_water", clip())
        val splash = grandpa.parent!!.children.first { it.name == "splash" }
        // For the duck, the splash stays hidden at first and appears, with its sound, within 2.1
        // s.
        assertFalse(splash.isVisible)
        village.run(2100)
        assertTrue(splash.isVisible)
        assertTrue(sounds.played.any { it.startsWith("village/village_splash.ogg") })
        village.runUntil { scene.currentState == 2012 }
        assertEquals("duck/swimming", clip())
        val x = grandpa.worldX
        village.run(3000)
        // In state 2012 he swims on duck/swimming and moves to the right.
        assertTrue(grandpa.worldX > x)
    }

    @Test
    fun kiteFliesOnItsStringInTheWindAndIsWoundBack() {
        village.context.setWindSpeed(8f)
        val scene = run(GrandpaKiteScene(controller, grandpa, 1))
        village.runUntil { scene.currentState == 2000 }
        assertEquals("stand", clip())
        // The kite and its string are grandpa's children whose content is a Convex and a Path.
        val kite = grandpa.children.first { (it as? LandscapeActor)?.content is Convex } as LandscapeActor
        val rope = grandpa.children.first { (it as? LandscapeActor)?.content is Path } as LandscapeActor
        assertTrue(kite.isVisible && rope.isVisible)
        // The string is let out over 5 s, and the wind takes the kite up and to its side.
        village.run(6000)
        val hand = scene.getPointPosition("object_l")
        val points = (rope.content as Path).getPoints()
        // The kite must be more than 10 px above the object_l point, and the string must end more
        // than 20 px to the right of where it starts.
        assertTrue("kite at ${kite.worldX}, ${kite.worldY}", kite.worldY < hand.y - 10f && points.last().x > points.first().x + 20f)

        village.runUntil(60_000) { scene.currentState == 2001 }
        village.runUntil(30_000) { scene.currentState != 2001 }
        // After state 2001 the string is hidden and the kite rests at the x of the center_obj
        // point.
        assertFalse(rope.isVisible)
        val pin = scene.getPointPosition("center_obj")
        assertEquals(pin.x, kite.worldX, 1f)
        village.runUntil(60_000) { scene.isFinished }
        assertTrue(scene.commandTrace.last() == "FINISH 0")
    }

    @Test
    fun kiteStoppedInTheWindFliesAgainOnANewString() {
        val scene = run(GrandpaKiteScene(controller, grandpa, 1))
        village.runUntil { scene.currentState == 2000 }
        scene.cancel()
        run(scene)
        village.runUntil { scene.currentState == 2000 }
        village.run(1000)
        // single demands exactly one untextured Path among his children, so a restart after cancel
        // leaves no second string, and the new one is shown.
        val rope = grandpa.children.single { (it as? LandscapeActor)?.content is Path && !(it.content as Path).isTextured } as LandscapeActor
        assertTrue(rope.isVisible)
    }
}
