package cat.actor

import core.Logger
import events.EventBus
import events.EventBus.Event
import geom.Point2
import kotlin.random.Random
import app.actor.LandscapeSpineActor

class EventReactiveWalker(
    actor: LandscapeSpineActor,
    private val variant: Int,
) : CatActor(actor),
    EventBus.EventListener {

    private var treeShaking = false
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
        // The weights sum to 11, so outcomes 0 and 8 each come up 2 times in 11 and the rest 1 in
        // 11. Outcome 0, and outcome 8 while a shake is active, go straight to the random action.
        val bb = chance.WeightedChooser(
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
        when (bb.choose()) {
            1 -> {
                addStep(7, 0)
                addStep(1004, 0)
                addStep(6, 0)
            }
            2 -> {
                addStep(7, 0)
                addStep(1005, 0)
                // The pause is 4000 to 9999.
                addStep(4, 4000 + getRandom().nextInt(6000))
                addStep(1006, 0)
                addStep(6, 0)
            }
            3 -> {
                addStep(7, 0)
                addStep(1007, 0)
                addStep(6, 0)
            }
            4 -> {
                addStep(7, 0)
                addStep(1008, 0)
            }
            5 -> {
                addStep(7, 0)
                addStep(1009, 0)
                addStep(6, 0)
            }
            6 -> {
                addStep(7, 0)
                addStep(1010, 0)
            }
            7 -> {
                addStep(7, 0)
                addStep(1011, 0)
                addStep(6, 0)
            }
            8 -> {
                if (!treeShaking) {
                    addStep(14, 8)
                    addStep(12, -30)
                    addStep(11, 8)
                    addStep(1012, 0)
                    // This is 5 or 6, and the loop runs cycleCount + 1 times, giving 6 or 7
                    // repeats of (1012, 1).
                    val cycleCount = getRandom().nextInt(5, 7)
                    var i = 0
                    while (i <= cycleCount) {
                        addStep(1012, 1)
                        i++
                    }
                    addStep(1012, 2)
                    // The shake sequence skips the random action below.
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
        getEventBus().unsubscribe(this)
    }

    override fun doStart() {
        when (variant) {
            0 -> {
                // Variant 0 enters 100 units past the right screen edge but never left of spot 0.
                // Variant 1 mirrors this from the left edge, never right of spot 1. Other variants
                // keep the current position and add no entry step.
                val deltaScreenX = getLandscapeContext().getStageModel().size.getWidth()
                val a5workd = Point2(deltaScreenX, 0f)
                val A5WorldRelative = getLocations().getSpot(0).getPoint()
                val A5WorldRelativeInside =
                    getLocations().getSpot(24).getPoint()
                subject.worldZ = A5WorldRelativeInside.coords()[1]
                val relativeLocation = getContainer().globalToLocal(a5workd, a5workd)
                subject.screenX = relativeLocation.coords()[0]
                subject.worldX = subject.worldX + 100
                subject.worldX = Math.max(subject.worldX, A5WorldRelative.coords()[0])
                setDirectionIndex(1)
                updateDirectionWithDefaults()
                addStep(1, 0)
            }

            1 -> {
                val a5workd = Point2(0f, 0f)
                val palm = getLocations().getSpot(1).getPoint()
                val A5WorldRelativeInside = getLocations().getSpot(24).getPoint()
                subject.worldZ = A5WorldRelativeInside.coords()[1]
                val relativeLocation = getContainer().globalToLocal(a5workd, a5workd)
                subject.screenX = relativeLocation.coords()[0]
                subject.worldX = subject.worldX - 100
                subject.worldX = Math.min(subject.worldX, palm.coords()[0])
                setDirectionIndex(2)
                updateDirectionWithDefaults()
                addStep(1, 1)
            }
        }

        super.doStart()
        // Subscribed only after super.doStart(); doFinish removes all three.
        getEventBus().subscribe("beware_road", this)
        getEventBus().subscribe("tree_shake", this)
        getEventBus().subscribe("disappear", this)
    }

    override fun onEvent(value: Any) {
        // Any value that is not an Event throws ClassCastException.
        handleEvent(value as Event)
    }

    fun handleEvent(e: Event) {
        if (isDebug()) {
            Logger.i("===" + subject.name + ".onEvent(" + e.getType() + ")")
        }
        val type = e.getType()
        when(type) {
            "beware_road" -> {
                val r = getLocations().findSpot(getVillageLife().getRoadTarget())
                val local = r.project(getPosition())
                // For example, dy = 5 gives u = 20 and a z shift of 15, so the cat ends 20 from
                // the road on its own side. dy = -5 gives -15. A cat already more than 20 away is
                // left alone.
                val dy = getPosition().coords()[1] - local.coords()[1]
                val u = if (dy < 0) -20 else 20
                if (Math.abs(dy) > Math.abs(u)) return
                val z = subject.worldZ
                val calAdjustment = u - dy
                setTargetZ(z + calAdjustment)
                val d = 2f
                setZSpeed(d)
                val r2 = getVillageLife().findCrossingTime(getPosition(), getVelocity(), 250f)
                // A negative time means no crossing, but the z target and speed set above stay in
                // effect.
                if (r2 < 0) return
                clearSteps()
                pushStep(1002)
                addStep(12, 0)
                addStep(13, u)
                addStep(11, r2)
                pushStep(1001)
                setState(3)
            }
            "disappear" -> {
                // Throws IllegalStateException when the event has no source.
                val p = e.getSource() ?: error("Required value was null.")
                if (p.subject == getVillageLife().getHeroActor()) {
                    // This lets a later buildScript choose the shake sequence again.
                    treeShaking = false
                }
            }
            "tree_shake" -> {
                treeShaking = true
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
