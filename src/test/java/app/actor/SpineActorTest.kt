/*
 * Loads a cow actor from a VillageKit and checks three cases. A load asked for twice shares one
 * task and readies both callers. A failed load readies no one. A load whose actor is disposed ends
 * without calling back. It also checks that the actor's tint follows the landscape light only
 * while the actor sits in the life container.
 */
package app.actor

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Rectangle
import scene.landscape.VillageKit

@RunWith(RobolectricTestRunner::class)
class SpineActorTest {
    @Test
    fun loadsOnceMeasuresItsHitRectAndTakesTheLandscapeLight() {
        val village = VillageKit()
        val actor = village.actor("cow").apply { animationName = "walk/default" }
        var ready = 0
        actor.changeSignal.add { ready += 10 }
        val task = actor.load { ready++ }
        assertSame(task, actor.load { ready++ })
        // Each callback adds 1 and each change signal adds 10, so 22 means both callbacks ran and
        // the signal fired twice.
        village.runUntil { ready == 22 }
        // Measured on its walk at the scale the body is drawn at, then back to the setup pose.
        assertEquals(Rectangle(-50f * 1.0001f, -100f * 1.0001f, 100f * 1.0001f, 100f * 1.0001f), actor.hitRect)
        assertNull(actor.spine.state.getCurrent(0))
        assertTrue(actor.spine.isPlaying)
        actor.load { ready++ }
        // A load on an actor that is already ready adds 11 before it returns: its own callback
        // plus one more change signal.
        assertEquals(33, ready)

        village.context.setLight(0.5f)
        assertEquals(listOf(0.5f, 0.5f, 0.5f, 1f), actor.spine.getColorTransform()!!.take(4))
        // Once it is out of the life container, the actor no longer follows light changes, so its
        // tint stays at 0.5.
        village.life.getContainer().removeChild(actor)
        village.context.setLight(0.8f)
        assertEquals(0.5f, actor.spine.getColorTransform()!![0])
    }

    @Test
    fun aLoadThatFailedReadiesNoOneThatAsksAgain() {
        val village = VillageKit()
        val actor = village.actor("cow")
        File(village.landscape.dirPath, "cow.zip").delete()
        var ready = 0
        actor.changeSignal.add { ready += 10 }
        val task = actor.load { ready++ }
        village.runUntil { task.isFinished }
        actor.load { ready++ }
        village.run(100)
        assertEquals(0, ready)
    }

    @Test
    fun anActorDisposedWhileItLoadsEndsTheLoadWithoutItsSpine() {
        val village = VillageKit()
        val actor = village.actor("cow").apply { animationName = "walk/default" }
        var ready = false
        val task = actor.load { ready = true }
        actor.dispose()
        village.runUntil { task.isFinished }
        village.run(100)
        assertFalse(ready)
    }
}
