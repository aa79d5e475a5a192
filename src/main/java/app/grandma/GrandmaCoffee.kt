/*
 * Runs grandma's coffee break as action state 2002, with commands 0, 1 and 2 picking the start,
 * end and idle clips and a cup prop attached to her hand. positionAtStart puts her at waypoint 34
 * (or queues the walk there), queues the start clip and shows the cup. onUpdate loads the cup
 * skeleton before the walker starts, and reset disposes it. Rain cuts every coffee command and
 * leads onFinish to queue the end clip and getting up; otherwise each finish queues more idle.
 */
package app.grandma

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import kotlin.math.exp
import rs.lib.mp.gl.actor.Actor2dScript
import scene.landscape.CharacterActor
import geom.Point2
import events.EventBus
import rs.lib.mp.event.EventListener

class GrandmaCoffee : GrandmaBaseActor, EventListener<EventBus.Event> {
    constructor(controller: GrandmaActor, spine: LandscapeSpineActor, state: Int = 0) : super("grandma_coffee", controller, spine, state)

    private val coffeeAnims: Array<String> = arrayOf("coffee/start", "coffee/end", "coffee/idle")

    init {
        setSpeedScale(0.65f)
        setAvoidable(false)
        getIgnoredActors().add(landscapeModel.getGrandpaActor())
    }

    companion object {}

    private var myWavingNeeded = false

    /**
     * lateinit: set in onUpdate, which doStart runs before super.doStart, and read by reset.
     */
    private lateinit var cupActor: LandscapeSpineActor

    private var isCupShown = false

    private fun playCupIdle(cupActor: LandscapeSpineActor) {
        cupActor.spine.setAnimation(0, "animation", true)
    }

    private fun setCupShown(showCup: Boolean) {
        // Returns early when nothing changes, so repeated states neither attach nor clear the cup
        // twice.
        if (showCup == isCupShown) return
        isCupShown = showCup
        if (isCupShown) {
            attachItemToHand2(0, 0, "cup", null, 1.0f, 1.0f, Point2(10f, 0f), Point2(0f), 0.0f, 0.0f)
        } else {
            clearItem("cup")
        }
    }

    override fun applyState(id: Int, timer: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===" + actor.getName() + ".setState(" + getStateName(id) + ", " + timer + ")")
        if (id < 2000) {
            super.applyState(id, timer)
        } else {
            setModeProperty(id)
            setTimerProperty(timer)
            if (id == 2002) {
                // Idle (2) hides the cup and end (1) shows it; start (0) leaves it as is, shown
                // since positionAtStart.
                if (getCurrentCmd() == 2) {
                    setCupShown(false)
                } else if (getCurrentCmd() == 1) {
                    setCupShown(true)
                }
                // Example: (2002, 2) plays coffee/idle.
                playAnimation(0, coffeeAnims[getCurrentCmd()], false)
            }
        }
    }

    protected override fun getFlipAnimName(animName: String, isLoopForward: Boolean): String? {
        var n: String? = animName
        // coffee/end maps to rotation/0 when forward and to null otherwise; other clips use the
        // base mapping.
        if (n == coffeeAnims[1]) {
            if (isLoopForward) n = "rotation/0" else n = null
        } else {
            n = super.getFlipAnimName(animName, isLoopForward)
        }
        return n
    }

    protected override fun getBlendDuration(anim1: String, anim2: String): Float {
        // Leaving end blends over 0.25 and leaving start cuts with no blend; others use the base
        // duration.
        if (anim1 == coffeeAnims[1]) {
            return 0.250f
        }
        if (anim1 == coffeeAnims[0]) {
            return 0f
        }
        return super.getBlendDuration(anim1, anim2)
    }

    override fun onFinish() {
        // 3 * 60 is 180, the same limit the bench uses.
        if (myWavingNeeded || elapsedTime > 3 * 60) {
            queueState(2002, 1)
            queueState(14, 2)
            queueState(18)
            queueState(500)
            queueState(5)
        } else {
            queueState(2002, 2)
        }
    }

    override fun getStateName(id: Int): String {
        if (id == 2002) {
            return "ACTION"
        } else {
            return super.getStateName(id)
        }
    }

    protected override fun reset() {
        super.reset()
        cupActor.dispose()
        clearItem("cup")
        landscapeView.removeEventListener(this)
        myWavingNeeded = false
    }

    protected override fun positionAtStart() {
        var offset = landscapeModel.getWalkerSettings().computeOffset(actor)
        // Flag bit 1 places her on waypoint 34 at once, x shifted by the seat offset; otherwise
        // four commands are queued to bring her there first.
        if (hasFlagBit(1)) {
            var point = pathProvider.pointAt(34).point
            actor.setWorldX(point.v[0] + offset)
            actor.setWorldZ(point.v[1])
        } else {
            queueState(18)
            queueState(501, 1)
            queueState(12, offset)
            queueState(11, 34)
        }
        queueState(2002, 0)
        // The cup is shown from the start, so the start clip (command 0) plays with it in hand.
        setCupShown(true)
        super.positionAtStart()
        landscapeView.addEventListener("rain", this)
        landscapeView.addEventListener("disappear", this)
    }

    protected override fun update2(dt1: Long) {
        super.update2(dt1)
        var time = dt1 / 1000f
        if (myState == 2002) {
            separateNeighbors(time)
            var point = pathProvider.locate(getPosWS())
            actor.setWorldZ(point.v[1] + 1f)
            // Unlike the bench, idle (2) has no branch, so worldY stays where the earlier commands
            // left it.
            when (getCurrentCmd()) {
                0 -> {
                    actor.setWorldY((actor.getWorldY() + 10f) * exp(-time * 2f) - 10f)
                }
                1 -> {
                    actor.setWorldY(actor.getWorldY() * exp(-time * 2f))
                }
            }
            simpleStateUpdate(0, time)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        when (event.getType()) {
            "rain" -> {
                myWavingNeeded = true
                // Unlike the bench, any 2002 command matches, the running start or idle included.
                interruptCommands { isCoffeeTrigger(it) }
                queueState(9)
            }
            "disappear" -> {
                var wa = event.getSource() as Actor2dScript?
                if (wa == null) throw IllegalStateException("Required value was null.")
                if (wa.actor.getName() == "tractor") {
                    if (targetActor == wa.actor) {
                        setHeadVariation(CharacterActor.HeadVariationType.RANDOM)
                    }
                }
            }
        }
    }

    private fun isCoffeeTrigger(cmd: Pair<Int, Int>): Boolean {
        return cmd.first == 2002
    }

    override fun onUpdate() {
        super.onUpdate()
        // Assigned here so reset can dispose it; the callback starts the cup's clip looping.
        this.cupActor = loadSkeleton("cup", "animation", 1f, { actor -> playCupIdle(actor) })
    }
}
