/*
 * Exercises three actor helpers, building the objects directly and checking state after explicit
 * ticks or calls. The first is event propagation through a chain of Actor2dScript parents. The
 * second is BoundedScrollScript, which moves an actor and drives a looping sound's volume and pan.
 * The third is the pair of helpers that keep a container's children ordered by pseudoZ.
 */
package rs.lib.mp.gl.actor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectEvent
import script.Script
import sound.LoopSound

@RunWith(RobolectricTestRunner::class)
class ActorScriptTest {
    /**
     * Adds its tag to the shared log on each local event, so the log shows the order in which
     * scripts along the parent chain receive one propagated event.
     */
    private class Recorder(val log: MutableList<String>, val tag: String) : Actor2dScript(Actor2d()) {
        override fun onEventLocal(e: DisplayObjectEvent) {
            log.add(tag)
        }
    }

    @Test
    fun eventsPassUpToParentScriptsFirst() {
        val log = ArrayList<String>()
        val top = Recorder(log, "top")
        val mid = Recorder(log, "mid").apply { parent = top }
        val leaf = Recorder(log, "leaf").apply { parent = mid }
        leaf.propagateEvent(DisplayObjectEvent("tap"))
        // The walk starts at the top-most actor script and ends at the script the event was sent
        // to.
        assertEquals(listOf("top", "mid", "leaf"), log)

        // a parent that is not an actor script ends the walk
        log.clear()
        mid.parent = Script()
        leaf.propagateEvent(DisplayObjectEvent("tap"))
        assertEquals(listOf("mid", "leaf"), log)
    }

    @Test
    fun scrollMovesActorToItsBoundWithTheSound() {
        val actor = Actor2d().apply { width = 20f; vx = 100f }
        val sound = LoopSound("stream")
        // The expected numbers fit a 100 per second speed over 0.3 s, giving x = 30. They also fit
        // a volume of 30/50 of the fade distance, 0.6, and a pan of 2·30/200 − 1 = −0.7.
        val script = BoundedScrollScript(actor).apply {
            width = 200f
            fadeDistance = 50f
            screenWidth = 200f
            view = sound
        }
        script.setPlay(true)
        script.start()
        assertTrue(sound.isStarted && !sound.isPaused)
        script.tick(300)
        assertEquals(30f, actor.worldX)
        assertEquals(0.6f, sound.volume, 1e-4f)
        assertEquals(-0.7f, sound.pan, 1e-4f)
        // past the right bound, widened by half the actor
        script.tick(2000)
        // Another 2 s would carry x to 230, but the actor stops at 200 + 20/2 = 210 and the script
        // finishes.
        assertEquals(210f, actor.worldX)
        assertTrue(script.isFinished)
        // Disposing the script disposes the sound it was given as view.
        script.dispose()
        assertTrue(sound.isDisposed)
    }

    @Test
    fun childrenStayOrderedByDepth() {
        val c = Container()
        fun child(name: String, z: Float) = DisplayObject().also { it.name = name; it.pseudoZ = z }
        // Higher pseudoZ comes first. Of the two children at z 5, the later-added b2 lands before
        // b.
        listOf(child("b", 5f), child("a", 9f), child("c", 1f), child("b2", 5f)).forEach { ZOrderHelper.addChildSorted(c, it) }
        assertEquals(listOf("a", "b2", "b", "c"), c.children.map { it.name })
        ZOrderHelper.checkChildrenOrder(c)

        // addChild bypasses the sorted insert, so z 20 at the end breaks the descending order. The
        // check throws until sortByZ moves that child to the front.
        c.addChild(child("far", 20f))
        assertThrows(IllegalStateException::class.java) { ZOrderHelper.checkChildrenOrder(c) }
        ZOrderSorter.sortByZ(c)
        assertEquals(listOf("far", "a", "b2", "b", "c"), c.children.map { it.name })
        // A NaN depth can't be placed among the others and is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ZOrderHelper.addChildSorted(c, child("nan", Float.NaN)) }
    }
}
