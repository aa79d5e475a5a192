/*
 * Keeps grandma on the bench as action state 2000, where the command number picks a clip from
 * animNames (0 start, 1 end, 2 idle). positionAtStart places her at waypoint 34 plus a seat offset
 * or queues the walk there, then queues the start clip and subscribes to scene events. While in
 * 2000, update2 eases her height and drives track 0, and events from rain, dogs, the road and the
 * tractor turn her head or end the visit. Entering idle may ask grandpa for a joint pose, at most
 * twice per visit, and onFinish advances that pose before queuing her next steps.
 */
package app.grandma

import app.actor.LandscapeSpineActor
import app.spine.DualPoseFirst
import app.spine.SpinePair
import core.DebugFlags
import core.Logger
import kotlin.math.exp
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.Actor2dScript
import scene.landscape.CharacterActor
import scene.landscape.WalkerActor
import events.EventBus
import rs.lib.mp.event.EventListener
import app.grandpa.GrandpaArtist
import app.grandpa.SceneController

/*
 * Grandma sitting on a bench, looking at grandpa, the tractor and barking dogs;
 * she gets up when it rains or after sitting long enough
 */
class GrandmaBench(controller: GrandmaActor, spine: LandscapeSpineActor, private val myDefaultState: Int, stateMin: Int = 0) :
    GrandmaBaseActor("grandma_bench", controller, spine, stateMin), EventListener<EventBus.Event> {
    /**
     * Set by rain; makes onFinish queue getting up instead of more idle.
     */
    private var myWavingNeeded = false

    /**
     * The joint pose with grandpa, made on a positive response and advanced and dropped in
     * onFinish or reset.
     */
    private var myDadInteraction: DualPoseFirst? = null

    /**
     * Counts accepted responses; no more requests go out once it reaches 2.
     */
    private var myInteractionCount = 0

    private var myAnimSpeedScale = 1f

    /**
     * Indexed by currentCmd in state 2000, so bench commands must stay within 0..9.
     */
    private val animNames: Array<String> = arrayOf<String>("bench/start", "bench/end", "bench/idle", "bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4", "monalisa/start", "monalisa/idle", "monalisa/reaction")

    init {
        setAvoidable(false)
        getIgnoredActors().add(landscapeModel.getGrandpaActor())
    }

    companion object {}

    override fun applyState(action: Int, timer: Int) {
        // Logs only when debug flags and this walker's logging are on, to limit the noise.
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===" + actor.getName() + ".setState(" + getStateName(action) + ", " + timer + ")")
        // Below 2000 the base splits again at 1000; from 2000 up only 2000 itself plays a bench
        // clip, other codes are just stored.
        if (action < 2000) {
            super.applyState(action, timer)
        } else {
            setModeProperty(action)
            setTimerProperty(timer)
            if (action == 2000) {
                var cmd = getCurrentCmd()
                // Example: (2000, 2) plays bench/idle.
                playAnimation(0, animNames.get(cmd), false)
                // A request goes out only on entering idle while fewer than two poses were
                // accepted; flags travels as the event value.
                if (getCurrentCmd() == 2 && myInteractionCount < 2) {
                    var e = EventBus.Event("interaction_request", this, flags)
                    landscapeView.send(e)
                }
            }
        }
    }

    /**
     * A missing cached actor throws; only grandpa turns her head, through maybeTargetActor.
     */
    protected override fun onDirectionChanged(data: WalkerActor.ApproachData) {
        var actor = data.getCachedActor()
        if (actor == null) throw IllegalStateException("Required value was null.")
        if (actor.getName() == "grandpa") {
            maybeTargetActor(actor)
        }
    }

    /**
     * bench/start and bench/end map to rotation/0 when forward and to null otherwise; other clips
     * use the base mapping.
     */
    protected override fun getFlipAnimName(animName: String, isLoopForward: Boolean): String? {
        return if (animName == animNames.get(0) || animName == animNames.get(1)) {
            if (isLoopForward) "rotation/0" else null
        } else {
            super.getFlipAnimName(animName, isLoopForward)
        }
    }

    /**
     * Leaving bench/end blends over 0.25 instead of the base duration.
     */
    protected override fun getBlendDuration(anim1: String, anim2: String): Float {
        if (anim1 == animNames.get(1)) {
            return 0.25f
        }
        return super.getBlendDuration(anim1, anim2)
    }

    override fun onFinish() {
        // A pending pose with grandpa is advanced and dropped before new commands are chosen.
        if (myDadInteraction != null) {
            myDadInteraction!!.advance()
            myDadInteraction = null
        }
        // Getting up queues the end clip (2000, 1), then 14, 18, 500 and 5; otherwise, only when
        // myDefaultState is 0, another idle (2000, 2). With a nonzero default and no trigger
        // nothing is queued.
        if (myWavingNeeded || elapsedTime > 180f) {
            queueState(2000, 1)
            queueState(14, 2)
            queueState(18)
            queueState(500, 0)
            queueState(5, 0)
        } else {
            if (myDefaultState == 0) {
                queueState(2000, 2)
            }
        }
    }

    override fun getStateName(id: Int): String {
        return if (id == 2000) "ACTION" else super.getStateName(id)
    }

    protected override fun reset() {
        super.reset()
        // An unfinished pose is advanced and dropped here too, as in onFinish.
        if (myDadInteraction != null) {
            myDadInteraction!!.advance()
            myDadInteraction = null
        }
        // A new visit starts dry and may ask grandpa twice again.
        myWavingNeeded = false
        myInteractionCount = 0
        landscapeView.removeEventListener(this)
    }

    override fun onEvent(event: EventBus.Event) {
        var actor: Actor2d? = null
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===" + this.actor.getName() + ".onEvent(" + event.getType() + ")")
        when (event.getType()) {
            "rain" -> {
                myWavingNeeded = true
                // Rain interrupts the idle command 2 of the bench action.
                interruptCommands { it.first == 2000 && it.second in listOf(2) }
                // Queued after the filter runs, so state 9 itself is not removed.
                queueState(9, 0)
            }
            "interaction_request" -> {
                var wa = event.getSource() as Actor2dScript?
                if (wa == null) throw IllegalStateException("Required value was null.")
                var sc = wa.actor.getScript()
                if (sc == null) throw IllegalStateException("Required value was null.")
                // Grants the pose (value 1) only when the source's actor is grandpa and his script
                // is a SceneController whose artist is GrandpaArtist; every other request gets 0.
                if (wa.actor == landscapeModel.getGrandpaActor() && sc is SceneController && sc.getArtist() is GrandpaArtist) {
                    var e = EventBus.Event("interaction_response", this, 1)
                    landscapeView.send(e)
                } else {
                    var e = EventBus.Event("interaction_response", this, 0)
                    landscapeView.send(e)
                }
            }
            "interaction_response" -> {
                var sga = event.getSource() as WalkerActor?
                if (sga == null) throw IllegalStateException("Required value was null.")
                // Only value 1 from grandpa counts; the pose is built with StartMode.BOTH.
                if (sga.actor == landscapeModel.getGrandpaActor() && event.getValue() == 1) {
                    myInteractionCount++
                    myDadInteraction = DualPoseFirst(sga, this, SpinePair.StartMode.BOTH)
                }
            }
            "dog_bark", "beware_road" -> {
                var wa = event.getSource() as Actor2dScript?
                actor = wa?.actor
                if (actor == null) throw IllegalStateException("Required value was null.")

                // Dogs and the road turn her head toward the source, but only while she sits (see
                // maybeTargetActor).
                maybeTargetActor(actor)
            }
            "appear" -> {
                var wa = event.getSource() as Actor2dScript?
                if (wa == null) throw IllegalStateException("Required value was null.")
                // Only the tractor becomes a head target on appear.
                if (wa.actor.getName() == "tractor") {
                    setHeadVariation(CharacterActor.HeadVariationType.TARGET, wa.actor)
                }
            }
            "disappear" -> {
                var wa = event.getSource() as Actor2dScript?
                if (wa == null) throw IllegalStateException("Required value was null.")
                if (wa.actor.getName() == "tractor") {
                    // The head goes back to random only if the leaving tractor is what she looks
                    // at, so any other target is kept.
                    if (targetActor == wa.actor) {
                        setHeadVariation(CharacterActor.HeadVariationType.RANDOM)
                    }
                }
            }
        }
    }

    protected override fun positionAtStart() {
        var offset = landscapeModel.getWalkerSettings().computeOffset(actor)
        // Flag bit 1 places her on waypoint 34 at once, x shifted by the seat offset; without it
        // four commands are queued to bring her there.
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
        // Either way the bench start clip follows what came before it.
        queueState(2000, 0)
        super.positionAtStart()
        landscapeView.addEventListener("rain", this)
        landscapeView.addEventListener("appear", this)
        landscapeView.addEventListener("disappear", this)
        landscapeView.addEventListener("dog_bark", this)
        landscapeView.addEventListener("beware_road", this)
        landscapeView.addEventListener("interaction_request", this)
        landscapeView.addEventListener("interaction_response", this)
        // Registers grandpa by name with distance 100.
        var ad = WalkerActor.ApproachData("grandpa", distance = 100f)
        addApproacher(ad)
    }

    protected override fun update2(dt1: Long) {
        super.update2(dt1)
        var time = dt1 / 1000f
        // Height and depth are driven only during the bench action.
        if (myState == 2000) {
            separateNeighbors(time)
            var point = pathProvider.locate(getPosWS())
            // Depth sits 1 above the ground point under her position.
            actor.setWorldZ(point.v[1] + 1f)
            when (getCurrentCmd()) {
                0 -> {
                    // Eases worldY toward −10: y 0 over a 0.5 s step gives (0 + 10) × e^−1 − 10 ≈
                    // −6.32. Since exp factors multiply across steps, the path does not depend on
                    // frame rate.
                    actor.setWorldY((actor.getWorldY() + 10f) * exp(-time * 2f) - 10f)
                }
                1 -> {
                    // Eases toward 0: y −10 over 0.5 s gives −10 × e^−1 ≈ −3.68.
                    actor.setWorldY(actor.getWorldY() * exp(-time * 2f))
                }
                else -> {
                    // Idle and the other clips pin her at −10.
                    actor.setWorldY(-10f)
                }
            }
            simpleStateUpdate(0, time)
        }
    }

    /**
     * Turns her head only while track 0 plays bench/start or bench/idle; the target holds for
     * 8000.
     */
    private fun maybeTargetActor(actor: Actor2d) {
        var anims = listOf(animNames.get(0), animNames.get(2))
        if (anims.contains(trackAnimations.get(0))) {
            setHeadVariation(CharacterActor.HeadVariationType.TARGET, actor, 8000)
        }
    }

    protected override fun getSpeedForAnim(trackIndex: Int, animName: String): Float {
        // All ten bench and monalisa clips use myAnimSpeedScale; other clips the base factor of 1.
        return if (animNames.contains(animName)) myAnimSpeedScale else super.getSpeedForAnim(trackIndex, animName)
    }

}
