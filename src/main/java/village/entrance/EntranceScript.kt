/*
 * Scripts one actor's entrance into the village scene through one of five variants, then keeps it
 * wandering between waypoints. doStart queues commands chosen by variant; setState runs state IDs
 * of 2000 and above itself, placing the actor, chaining animations and summing their durations
 * into elapsed. update2 then moves the actor each frame in those states until the timed progress
 * finishes, and returns it to state 3. buildScript builds a random route by calling chooseNextStep
 * repeatedly, and handleFetchEvent replaces the queued commands when road, music or appearance
 * events arrive. elapsed, moveTimer, offset and velocity are written in setState and read in
 * update2, so a state's setState branch must run before its update2 branch.
 */
package village.entrance

import app.actor.LandscapeSpineActor
import app.grandma.GrandmaActor
import app.grandma.GrandmaBench
import app.grandma.GrandmaCoffee
import app.grandpa.GrandpaBench
import app.grandpa.GrandpaIdleScript
import app.grandpa.SceneController
import core.DebugFlags
import core.Logger
import core.StateUtil
import events.EventBus
import geom.Point2
import geom.Transform
import mathutil.MathHelper
import util.WeightedPicker
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * variant picks the start branch in doStart and is exposed through getVariant.
 */
class EntranceScript(actor: LandscapeSpineActor, private val variant: Int) : Dog(actor) {

    /**
     * Total track duration, in seconds of animation time, of the animations queued since the last
     * reset; it divides both progress and velocity.
     */
    private var elapsed = 0f
    /**
     * Frame time accumulated in the current scripted state, compared against elapsed to get a 0..1
     * progress.
     */
    private var moveTimer = 0f
    /**
     * Selects the mirrored waypoint array in sequence; only variant 4 sets it.
     */
    private var isFlipped = false
    /**
     * Set after a music_play or appear reaction; the next buildScript then queues a short
     * follow-up instead of a route and clears it, and while set those two events are ignored.
     */
    private var isScripted = false

    /**
     * Run-in targets for states 2000 and 2003; setState converts them to image space to derive
     * velocity.
     */
    private val startPoint = Point2(-407.81247f, 410f)
    private val altStartPoint = Point2(240.62498f, 410f)

    override fun doStart() {
        // The scale invariant is checked here and after every state change and frame; a drift
        // beyond 1e-6 throws IllegalStateException.
        check(abs(actor.scale - 0.09374999f) < 1e-6f)
        // Variants 0 and 1 use the scripted run-in states; variants 2 to 4 place the actor just
        // off screen and run it straight to a waypoint.
        when (variant) {
            0 -> {
                addCommand(2000, 0)
                addCommand(2001, 0)
                addCommand(2002, 0)
            }
            1 -> {
                addCommand(2003, 0)
                addCommand(2001, 0)
                addCommand(2004, 0)
                // After the 2003/2001/2004 entrance, variant 1 walks to node 5 and queues 1000
                // with 1.
                addCommand(1, 5)
                addCommand(1000, 1)
            }
            2 -> {
                // Off-screen start: the right screen edge in container-local x, pushed 100 further
                // out, but never less than node 0's x; depth comes from node 24.
                val start = Point2(landscapeView.getWidth(), 0f)
                val limit = pathProvider.getNode(0).position
                actor.worldZ = pathProvider.getNode(24).position.y
                actor.screenX = container.globalToLocal(start, start).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, limit.x)
                setDirectionIndex(1)
                updateDirection()
                moveModeName = "run"
                walkSpeed = runSpeed
                addCommand(1, 5)
                addCommand(1000, 1)
            }
            3 -> {
                val start = Point2(0f, 0f)
                val limit = pathProvider.getNode(1).position
                actor.worldZ = pathProvider.getNode(24).position.y
                actor.screenX = container.globalToLocal(start, start).x
                // Mirror of variant 2 from the left edge, clamped so x does not exceed node 1's x.
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, limit.x)
                setDirectionIndex(2)
                updateDirection()
                moveModeName = "run"
                walkSpeed = runSpeed
                // With isFlipped false this visits node 21 and then node 5.
                addCommand(1, sequence.last())
                addCommand(1000, 0)
                addCommand(1, sequence.first())
                addCommand(1000, 1)
            }
            4 -> {
                isFlipped = true
                val start = Point2(landscapeView.getWidth(), 0f)
                // isFlipped is already set, so sequence here is the flipped array: limit node 11,
                // depth from node 31, first waypoint 15.
                val limit = pathProvider.getNode(sequence[1]).position
                actor.worldZ = pathProvider.getNode(sequence[4]).position.y
                actor.screenX = container.globalToLocal(start, start).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, limit.x)
                setDirectionIndex(1)
                updateDirection()
                moveModeName = "run"
                walkSpeed = runSpeed
                addCommand(1, sequence[0])
                addCommand(1000, 1)
            }
        }
        // Commands are queued before super.doStart, and listeners are registered only afterwards.
        super.doStart()
        landscapeView.addListener("beware_road", this)
        landscapeView.addListener("music_play", this)
        landscapeView.addListener("appear", this)
    }

    private fun playScriptAnimation(name: String) {
        // Queues the named animation on track 0 and adds its duration to elapsed, or 0 when no
        // entry comes back, so a chain of calls leaves elapsed equal to the chain's total length.
        val te = playAnimation(0, name, false, true)
        elapsed += te?.trackDuration ?: 0f
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // Milliseconds become seconds, capped at 0.1 so a long frame gap advances at most 0.1 s;
        // dt 250 gives 0.1.
        val dtSec = min(dt * 0.001f, 0.1f)

        when (currentState) {
            2000 -> {
                // Moves along the unit direction towards startPoint at the current speed factor;
                // the state ends when the track 0 entry is gone or complete, not when the point is
                // reached.
                val s = startPoint.sub(posWS)
                s.setLength(1f)
                val t = s.mul(dtSec * currentSpeedFactor())
                actor.worldX += t.x
                actor.worldZ += t.y

                val te = trackEntries[0]
                if (te == null || te.isComplete) setState(3)
            }
            2003 -> {
                val s = altStartPoint.sub(posWS)
                s.setLength(1f)
                val t = s.mul(dtSec * currentSpeedFactor())
                actor.worldX += t.x
                actor.worldZ += t.y

                val te = trackEntries[0]
                if (te == null || te.isComplete) setState(3)
            }
            2001 -> { // turn_walking_passive_movement
                moveTimer += dtSec
                // Progress is scaled time over chain length; with elapsed 2 and timeScale 1, one
                // second in gives a = 0.5.
                val a = MathHelper.clamp((moveTimer * timeScale) / elapsed, 0f, 1f)
                if (a >= 1f) setState(3)
            }
            2002 -> { // turn_walking_end
                moveTimer += dtSec
                val a = MathHelper.clamp((moveTimer * timeScale) / elapsed, 0f, 1f)
                val target = toImageSpace(pathProvider.getNode(0).position)
                val cx = offset.x
                val cz = offset.y
                val exp = 1.9f
                // x eases with a^1.9 and z with a^2 from offset to the target node, so both arrive
                // together at a = 1; at a = 0.5 x has covered about 0.268 of its distance and z
                // 0.25.
                val t = Point2(cx + (target.x - cx) * a.toDouble().pow(exp.toDouble()).toFloat(), cz + (target.y - cz) * (a * a))

                val pos = toWorldPos(t)
                actor.worldX = pos.x
                actor.worldZ = pos.z

                if (a >= 1f) {
                    setState(3)
                    setDirectionIndex(2)
                    // On arrival the actor faces direction 2 with 140 along x; state 2004 below
                    // mirrors this with node 23, direction 1 and -140.
                    velocity = Transform(140f, 0f, 0f)
                }
            }
            2004 -> { // turn_walking_end
                moveTimer += dtSec
                val a = MathHelper.clamp((moveTimer * timeScale) / elapsed, 0f, 1f)
                val target = toImageSpace(pathProvider.getNode(23).position)
                val cx = offset.x
                val cz = offset.y
                val exp = 1.9f
                val t = Point2(cx + (target.x - cx) * a.toDouble().pow(exp.toDouble()).toFloat(), cz + (target.y - cz) * (a * a))

                val pos = toWorldPos(t)
                actor.worldX = pos.x
                actor.worldZ = pos.z

                if (a >= 1f) {
                    setState(3)
                    setDirectionIndex(1)
                    velocity = Transform(-140f, 0f, 0f)
                }
            }
            else -> {}
        }

        check(abs(actor.scale - 0.09374999f) < 1e-6f)
    }

    override fun setState(state: Int, arg: Int) {
        if (isLogEnabled && DebugFlags.isDebug) Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        // States below 2000 belong to the superclass; only the entrance states are stored and run
        // here.
        if (state < 2000) {
            super.setState(state, arg)
            check(abs(actor.scale - 0.09374999f) < 1e-6f)
            return
        }
        currentState = state
        currentCmd = arg

        when (currentState) {
            2000 -> {
                val target = pathProvider.getNode(10).position
                actor.worldX = target.x
                actor.worldZ = target.y
                setDirectionIndex(2)

                updateDirection()
                moveModeName = "run"
                walkSpeed = runSpeed
                spine.alpha = 1f
                elapsed = 0f
                moveTimer = 0f

                // Chain of 1 start_run, 4 run, 1 end_run, 8 walking and 1 turn_walking_start,
                // whose total becomes elapsed.
                playScriptAnimation("entrance_script/start_run")
                for (i in 0 until 4) playScriptAnimation("entrance_script/run")
                playScriptAnimation("entrance_script/end_run")
                for (i in 0 until 8) playScriptAnimation("entrance_script/walking")
                playScriptAnimation("entrance_script/turn_walking_start")

                // velocity that reaches the start point when the animations end
                offset = toImageSpace(pathProvider.getNode(10).position)
                val p = toImageSpace(startPoint)
                // Displacement divided by real duration elapsed / timeScale; displacement (300,
                // -50), elapsed 6 and timeScale 1.5 give a duration of 4 and velocity (75, -12.5).
                val speed = p.sub(offset).div(elapsed / timeScale)
                velocity.x = speed.x
                velocity.z = speed.y
            }
            2001 -> { // turn_walking_passive_movement
                // Resets the timing so update2 measures progress against this one animation only.
                elapsed = 0f
                moveTimer = 0f
                playScriptAnimation("entrance_script/turn_walking_passive_movement")
            }
            2002 -> { // turn_walking_end
                elapsed = 0f
                moveTimer = 0f
                // The current position becomes the easing start that update2 interpolates from.
                offset = toImageSpace(Point2(actor.worldX, actor.worldZ))
                playScriptAnimation("entrance_script/turn_walking_end")
                playScriptAnimation("entrance_script/turn_start_run_profile")
            }
            2003 -> {
                // The alternate entrance starts 234.37498 units left of node 11 and faces
                // direction 1.
                val target = pathProvider.getNode(11).position.sub(Point2(234.37498f, 0f))
                actor.worldX = target.x
                actor.worldZ = target.y
                setDirectionIndex(1)

                updateDirection()
                moveModeName = "run"
                walkSpeed = runSpeed
                spine.alpha = 1f
                elapsed = 0f
                moveTimer = 0f

                playScriptAnimation("entrance_script/start_run")
                // Five run loops here against four in state 2000, so elapsed and the derived
                // velocity differ.
                for (i in 0 until 5) playScriptAnimation("entrance_script/run")
                playScriptAnimation("entrance_script/end_run")
                for (i in 0 until 8) playScriptAnimation("entrance_script/walking")
                playScriptAnimation("entrance_script/turn_walking_start")

                offset = toImageSpace(target)
                val p = toImageSpace(altStartPoint)
                val speed = p.sub(offset).div(elapsed / timeScale)
                velocity.x = speed.x
                velocity.z = speed.y
            }
            2004 -> { // turn_walking_end
                elapsed = 0f
                moveTimer = 0f
                offset = toImageSpace(Point2(actor.worldX, actor.worldZ))
                playScriptAnimation("entrance_script/turn_walking_end")
                playScriptAnimation("entrance_script/turn_start_run_profile")
            }
        }
        check(abs(actor.scale - 0.09374999f) < 1e-6f)
    }

    fun getVariant() = variant

    // waypoint indices the actor walks between
    private val sequence get() = if (isFlipped) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)

    /**
     * depth carries the previous direction: 2 forces a higher index unless at the end, 1 a lower
     * index unless at the start, otherwise any other index, with direction from the comparison.
     * From index 4 with depth 2 the else branch picks 0..3 and returns direction 1. Each rejection
     * loop has at least one valid index, so it ends.
     */
    private fun chooseNextStep(curPointIndex: Int, depth: Int, random: Random): Pair<Int, Int> {
        val seq = sequence
        var dir = 0

        val nextPointIndex: Int
        if (depth == 2 && curPointIndex < seq.size - 1) {
            var r = curPointIndex
            while (r <= curPointIndex) r = random.nextInt(seq.size)
            nextPointIndex = r
            dir = 2
        } else if (depth == 1 && curPointIndex > 0) {
            var r = curPointIndex
            while (r >= curPointIndex) r = random.nextInt(seq.size)
            nextPointIndex = r
            dir = 1
        } else {
            var r = curPointIndex
            while (r == curPointIndex) r = random.nextInt(seq.size)
            nextPointIndex = r
            dir = if (nextPointIndex > curPointIndex) 2 else 1
        }

        // A direction change queues 1030 and 1031, then 1000 with an argument from directionSign
        // mapped by (sign + 1) / 2.
        if (dir != depth) {
            addCommand(1030)
            addCommand(1031)
            addCommand(1000, (StateUtil.directionSign(dir) + 1) / 2)
        }

        // Weights total 9.75; choice 0, with weight 2, adds no extra commands before the walk.
        val transitionSelector = WeightedPicker(arrayOf(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1.5f, 2),
            Pair(0.75f, 3),
            Pair(0.5f, 4),
            Pair(0.5f, 5),
            Pair(1f, 6),
            Pair(1f, 7),
            Pair(1.5f, 8)
        ))
        // Inclusive wait range for command 4; these waits come from the global Random, not from
        // the random parameter.
        val range = IntRange(10000, 30000)

        when ((transitionSelector.pick() as Number).toInt()) {
            1 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(range))
                addCommand(1010, 0)
                addCommand(4, Random.nextInt(range))
            }
            2 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(range))
                addCommand(1018, 0)
                addCommand(4, Random.nextInt(range))
            }
            3 -> {
                addCommand(1031)
                // Queues 1015, 1016, or both in that order, each with probability one third from
                // random.
                when (random.nextInt(3)) {
                    0 -> addCommand(1015, 0)
                    1 -> addCommand(1016, 0)
                    2 -> { addCommand(1015, 0); addCommand(1016, 0) }
                }
            }
            4 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(range))
                addCommand(1017, 0)
                addCommand(4, Random.nextInt(range))
            }
            5 -> {
                addCommand(1031)
                addCommand(1022, 0)
            }
            6 -> {
                addCommand(1031)
                addCommand(1024)
            }
            7 -> {
                addCommand(1031)
                addCommand(1023, 0)
            }
            8 -> {
                addCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(range))
            }
        }

        // The walk to the chosen waypoint always comes last; the returned pair feeds the next call
        // as current index and depth.
        addCommand(1, seq[nextPointIndex])
        return Pair(nextPointIndex, dir)
    }

    override fun buildScript() {
        // No route is built while fetching; after a scripted reaction only the 1034 and 1035 21
        // follow-up is queued, once.
        if (isFetching) return
        if (isScripted) {
            addCommand(1034)
            addCommand(1035, 21)
            isScripted = false
            return
        }
        if (moveModeName == "run") addCommand(1005, 0)
        // Between 5 and 9 steps, because the upper bound of nextInt is exclusive; the walk starts
        // from index 1 heading in direction 2.
        val stepsCount = random.nextInt(5, 10)
        var curPointIndex = 1
        var depth = 2
        for (i in 0 until stepsCount) {
            val t = chooseNextStep(curPointIndex, depth, random)
            curPointIndex = t.first
            depth = t.second
        }
        val seq = sequence
        // Flipped routes end at node 32, queuing 1000 with 1 first if the last direction was 1.
        if (isFlipped) {
            if (depth == 1) addCommand(1000, 1)
            addCommand(1006, 0)
            addCommand(1, 32)
        } else {
            addCommand(1006, 0)
            // Direction 2 ends through seq[4] unless already there, then node 22; direction 1 ends
            // through seq[0] unless at index 0, then node 24.
            if (depth == 2) {
                if (curPointIndex < 4) addCommand(1, seq[4])
                addCommand(1, 22)
            } else {
                if (curPointIndex > 0) addCommand(1, seq[0])
                addCommand(1, 24)
            }
        }
        addCommand(5, 0)
    }

    override fun handleFetchEvent(e: EventBus.Event) {
        if (isLogEnabled) Logger.info("===" + actor.name + ".onEvent(" + e.name + ")")
        // The thread check and the superclass handler run before any event-specific work.
        landscape.renderer.threadController.checkThread()
        super.handleFetchEvent(e)
        when (e.name) {
            "beware_road" -> {
                if (isFetching) return
                // Projects the position onto the road and acts only within 20 units of it; the z
                // blend moves by s - dz, so dz 5 gives worldZ + 15 and dz -3 gives worldZ - 17.
                val nearest = pathProvider.findPath(landscapeModel.road)
                val newPos = nearest.projectPoint(posWS)
                val dz = posWS.y - newPos.y
                val s = if (dz < 0) -20 else 20
                if (abs(dz) > abs(s)) return
                zBlendTarget = actor.worldZ + (s - dz)
                zBlendTime = 2f
                val index = landscapeModel.findRoadCrossing(posWS, direction, 250f)
                // With no crossing within 250 units only the z blend applies; otherwise the queue
                // is replaced by the crossing commands.
                if (index < 0) return
                removeCmd()
                addCommand(1006)
                addCommand(12, 0)
                addCommand(13, s)
                addCommand(11, index)
                addCommand(1005)
                setState(3)
            }
            "music_play" -> {
                if (isFetching || isScripted) return
                removeCmd()
                // Unless every entrance state ID is found among the commands, 1030, 1031 and 1034
                // are queued before the shared 1037/1035/1037 block.
                if (!hasAllCmdIds(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    addCommand(1030)
                    addCommand(1031)
                    addCommand(1034)
                }
                addCommand(1037, 1)
                addCommand(1035, 9)
                addCommand(1037, 0)
                addCommand(1009, 1)
                // Three rounds of 1017, each followed by a 2000..5000 wait drawn from the
                // inherited random.
                for (i in 0 until 3) {
                    addCommand(1017)
                    addCommand(4, random.nextInt(IntRange(2000, 5000)))
                }
                setState(3)
                isScripted = true
            }
            "appear" -> {
                if (isFetching || isScripted) return
                // A missing source throws IllegalStateException; the casts below throw if the
                // scripts are of other types.
                val source = checkNotNull(e.source)
                val actorRef = source.actor
                // Only reacts to grandma in a bench or coffee state, or to grandpa in GrandpaBench
                // variant 0 or 3 or in GrandpaIdleScript.
                if (actorRef == landscapeModel.getGrandma()) {
                    val script = (actorRef.script as GrandmaActor).getState()
                    if (script !is GrandmaBench && script !is GrandmaCoffee) return
                } else {
                    if (actorRef != landscapeModel.getGrandpa()) return
                    val script = (actorRef.script as SceneController).currentScene
                    if (script is GrandpaBench) {
                        if (script.getVariant() != 0 && script.getVariant() != 3) return
                    } else if (script !is GrandpaIdleScript) return
                }

                removeCmd()
                if (!hasAllCmdIds(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    addCommand(1030)
                    addCommand(1031)
                    addCommand(1034)
                }
                addCommand(1037, 1)
                addCommand(1035, 9)
                addCommand(1037, 0)
                // Same prefix as music_play, then one 1018 and a single 10000..30000 wait.
                addCommand(1018, 1)
                addCommand(4, Random.nextInt(IntRange(10000, 30000)))
                setState(3)
                isScripted = true
            }
        }
    }

    companion object
}
