/*
 * Runs one cat walk as a command script. Each time the script is built, it draws a weighted
 * outcome, queues a fixed command sequence for that outcome, and in most cases then appends one
 * action id picked at random. doStart places the actor at a screen edge for variants 0 and 1 and
 * registers this object for three landscape events. handleEvent answers those events by steering
 * near the road, updating the tree-shake flag or changing state. buildScript reads the treeShaking
 * field that the events set, so outcome 8 depends on which events have arrived.
 */
package cat.actor

import core.Logger
import events.EventBus
import events.EventBus.Event
import geom.Point2
import kotlin.random.Random
import app.actor.LandscapeSpineActor
import rs.lib.mp.event.EventListener

class EventReactiveWalker(
    actor: LandscapeSpineActor,
    private val variant: Int,
) : CatActor(actor),
    EventListener<Event> {

    /**
     * Set by tree_shake and cleared only when the grandpa actor disappears. While it is true,
     * outcome 8 skips its own steps and falls through to the random action loop.
     */
    private var treeShaking = false
    /**
     * Candidate ids for tryAddAction, drawn at random on each attempt, so the same id can be
     * retried.
     */
    private val choices =
        listOf(
            5,
            23,
            1,
            18,
            2,
            8,
            9,
        )

    override fun buildScript() {
        // The weights total 11: outcomes 0 and 8 have 2/11 each, and the other seven have 1/11
        // each.
        val picker = util.WeightedPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(2f, 8),
            )
        )
        // Only outcome 8 without tree shaking returns early. Outcomes 0 to 7, and 8 while
        // treeShaking is set, all go on to the random action loop below.
        when (picker.pick()) {
            1 -> {
                addCommand(7, 0)
                addCommand(1004, 0)
                addCommand(6, 0)
            }
            2 -> {
                addCommand(7, 0)
                addCommand(1005, 0)
                addCommand(4, 4000 + random.nextInt(6000))
                addCommand(1006, 0)
                addCommand(6, 0)
            }
            3 -> {
                addCommand(7, 0)
                addCommand(1007, 0)
                addCommand(6, 0)
            }
            4 -> {
                addCommand(7, 0)
                addCommand(1008, 0)
            }
            5 -> {
                addCommand(7, 0)
                addCommand(1009, 0)
                addCommand(6, 0)
            }
            6 -> {
                addCommand(7, 0)
                addCommand(1010, 0)
            }
            7 -> {
                addCommand(7, 0)
                addCommand(1011, 0)
                addCommand(6, 0)
            }
            8 -> {
                if (!treeShaking) {
                    addCommand(14, 8)
                    addCommand(12, -30)
                    addCommand(11, 8)
                    addCommand(1012, 0)
                    // nextInt(5, 7) yields 5 or 6, and the loop bound is inclusive, so the
                    // repeated step is queued 6 or 7 times.
                    val cycleCount = random.nextInt(5, 7)
                    var i = 0
                    while (i <= cycleCount) {
                        addCommand(1012, 1)
                        i++
                    }
                    addCommand(1012, 2)
                    return
                }

            }
        }

        // Try random action ids until the call returns non-zero
        while (tryAddAction(choices.random(Random)) == 0) {

        }
    }

    override fun doFinish() {
        super.doFinish()
        landscapeView.removeListener(this)
    }

    override fun doStart() {
        // Only variants 0 and 1 reposition the actor; any other value keeps the current position
        // and direction.
        when (variant) {
            0 -> {
                val screenWidth = landscapeView.getWidth()
                val edgePoint = Point2(screenWidth, 0f)
                val spot0 = pathProvider.getNode(0).position
                val entryDepth = pathProvider.getNode(24).position
                actor.worldZ = entryDepth.y
                // The right screen edge is converted into container coordinates. worldX is then
                // moved 100 further and clamped to at least node 0's x.
                val relativeLocation = container.globalToLocal(edgePoint, edgePoint)
                actor.screenX = relativeLocation.x
                actor.worldX = actor.worldX + 100
                actor.worldX = Math.max(actor.worldX, spot0.x)
                setDirectionIndex(1)
                updateDirection()
                addCommand(1, 0)
            }

            1 -> {
                val edgePoint = Point2(0f, 0f)
                val spot1 = pathProvider.getNode(1).position
                val entryDepth = pathProvider.getNode(24).position
                actor.worldZ = entryDepth.y
                // Mirrors variant 0 from the left edge: worldX is moved 100 back and clamped to at
                // most node 1's x.
                val relativeLocation = container.globalToLocal(edgePoint, edgePoint)
                actor.screenX = relativeLocation.x
                actor.worldX = actor.worldX - 100
                actor.worldX = Math.min(actor.worldX, spot1.x)
                setDirectionIndex(2)
                updateDirection()
                addCommand(1, 1)
            }
        }

        super.doStart()
        // These listeners are registered after positioning and super.doStart; doFinish removes
        // this object again.
        landscapeView.addListener("beware_road", this)
        landscapeView.addListener("tree_shake", this)
        landscapeView.addListener("disappear", this)
    }

    override fun onEvent(value: Event) {
        handleEvent(value as Event)
    }

    fun handleEvent(e: Event) {
        if (isLogEnabled) {
            Logger.info("===" + actor.name + ".onEvent(" + e.name + ")")
        }
        val type = e.name
        when(type) {
            "beware_road" -> {
                // Projects the world position onto the road path. u is 20 with the sign of dy, and
                // the handler returns unless the actor is within 20 of the road.
                val r = pathProvider.findPath(landscapeModel.road)
                val local = r.projectPoint(posWS)
                val dy = posWS.y - local.y
                val u = if (dy < 0) -20 else 20
                if (Math.abs(dy) > Math.abs(u)) return
                // Moves Z over a timer of 2 to the offset where dy becomes u. For example, dy = 5
                // gives u = 20 and a shift of +15, while dy = -8 gives u = -20 and a shift of -12.
                val calAdjustment = u - dy
                setZMoveTargetZ(actor.worldZ + calAdjustment)
                val d = 2f
                setZMoveTimer(d)
                // The Z move stays set even if no crossing lies within 250; a negative result only
                // skips replacing the queued commands and the state change.
                val r2 = landscapeModel.findRoadCrossing(posWS, direction, 250f)
                if (r2 < 0) return
                removeCmd()
                addCommand(1002)
                addCommand(12, 0)
                addCommand(13, u)
                addCommand(11, r2)
                addCommand(1001)
                setState(3)
            }
            "disappear" -> {
                // Throws IllegalStateException if the event carries no source.
                val source = checkNotNull(e.source)
                if (source.actor == landscapeModel.getGrandpa()) {
                    treeShaking = false
                }
            }
            "tree_shake" -> {
                treeShaking = true
                // State 3 is set only if a step matching isShakeEvent, the repeated step of
                // outcome 8, is present.
                val result = hasStep { p -> isShakeEvent(p) }
                if (result) {
                    setState(3)
                }
            }
        }
    }

    companion object {
        private fun isShakeEvent(it: Pair<Int, Int>): Boolean {
            return it.first == 1012 && it.second == 1
        }
    }
}
