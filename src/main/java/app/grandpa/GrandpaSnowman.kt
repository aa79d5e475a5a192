/*
 * Runs a scene in which the actor builds a snowman in three stages, watches it appear, jumps for
 * joy and leaves. The snowman is a second spine actor that can stay in the landscape afterwards.
 * initActor loads or reuses that actor. initialize either finishes at once, when one already
 * exists and flag 0x2 is not set, or queues the walk, a wait for loading (2001), the build steps
 * (2000 with commands 0 to 4) and the exit. startState starts each step on both actors, and
 * update2 advances them; from command 2 on it marks the snowman ready, retains it and stores a
 * build timestamp. reset disposes the snowman only if it never became ready.
 */
package app.grandpa

import core.DebugFlags
import core.Logger
import util.RandomUtils as RandomHelper
import app.actor.LandscapeSpineActor
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.spine.SpineObject
import text.Format
import geom.Point2
import mood.Mood

class GrandpaSnowman(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, automakerId: Int) : HomeScene("grandpa_snowman", controller, actor, automakerId) {
    companion object {
        /**
         * Actor animations indexed by currentCmd in state 2000: 0 to 2 are the build parts, 3 is
         * the look and 4 is the joy jump; getAnimDuration scales these.
         */
        private val SCALED_ANIMATIONS = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
        /**
         * Snowman animations: indexes 0 to 3 pair with the same command in SCALED_ANIMATIONS, and
         * 4 to 6 are used by the idle loops below.
         */
        private val ANIMATIONS = arrayOf("part_1","part_2","part_3","snow_appear", "eye/blink", "head/to_left", "head/to_right")
        /**
         * Queues ANIMATIONS[4] on track 1 after a random 1.5 to 4 s delay and re-queues itself on
         * completion, forming a loop with no end condition.
         */
        fun playJump(obj: SpineObject){
            var time = RandomHelper.range(1.5F, 4F)
           var trackEntry = obj.state.addAnimation(1, ANIMATIONS[4], false, time)

           trackEntry.runOnComplete { playJump(obj) }
        }
        fun playHeadTurn(obj: SpineObject){
            var time = RandomHelper.range(4F, 6F)
            var previous = obj.state.getCurrent(2)?.animationName
            // Alternates the head direction: after head/to_right comes to_left; otherwise,
            // including when track 2 is empty, to_right.
            var name = ANIMATIONS[if (previous == ANIMATIONS[6]) 5 else 6]
          var trackEntry = obj.state.addAnimation(2, name, false, time)

           trackEntry.runOnComplete { playHeadTurn(obj) }
        }
    }
    private val animScale = 1f / timeScale

    private var snowmanActor: LandscapeSpineActor? = null
    private var ready = false

    init {
        setFlagBit(1)
    }

    override fun startState(newState: Int, timer: Int) {
        if (DebugFlags.enabled && isLogEnabled) {
            Logger.i("===" + actor.name + ".setState(" + getStateName(newState)
                    + ", " + timer + ")")
        }
        if (newState < 2000){
            super.startState(newState, timer)
            return
        }
        setModeProperty(newState)
        setTimerProperty(timer)
        if (newState == 0x7D0) {
        // Velocity is zeroed so the actor stands still during each step.
        var velocity = getVelocity()
        velocity.getValues()[0] = 0f
        velocity.getValues()[1] = 0f
        velocity.getValues()[2] = 0f
            playAnimation(0, SCALED_ANIMATIONS[currentCmd], false)
            // Commands 0 to 3 also drive the snowman; command 4 (joy jump) plays on the actor
            // only.
            if (currentCmd < 4){
                snowmanActor?.visible = true
                spineObject3?.isUseCulling = false
                // Only the first part places the snowman, with the actor's scale, position and
                // direction, one unit further on z.
                if (currentCmd == 0){
                    snowmanActor?.scale = actor.scale
                    snowmanActor?.worldX = actor.worldX
                    snowmanActor?.worldY = actor.worldY
                    snowmanActor?.worldZ = actor.worldZ + 1f
                    snowmanActor?.direction = actor.direction
                }
                spineObject3?.setAnimation(0, ANIMATIONS[currentCmd], false)
            }

        }
    }

    override fun chooseNextState() {
        requestState(5)
    }

    override fun reset() {
        super.reset()
        // An unfinished snowman is disposed; a ready one is left in place.
        if (!ready){
            snowmanActor?.dispose()
        }
    }

    override fun initialize() {
        val spine = spine
        val hash = Format.hash("snowman_spn")
        // Looks for a snowman from an earlier run under the name that initActor gives it.
        var child = spine.children.find { o -> o.nameHash == hash }
        snowmanActor = child as? LandscapeSpineActor
        // the snowman is already standing, nothing left to build
        if (snowmanActor != null && !hasFlagBit(0x2)){
            ready = true
            finish()

            return
        }
        super.initialize()
        // Build spot, 125 units along x from location 9 in that location's frame.
        val pos = Point2(-124.99999f, 0.0f)
        requestState(0x3E9)
        requestState(0x3EA)
        // With flag 0x1, the actor is placed at the spot directly and the flag is cleared;
        // otherwise it walks there.
        if (hasFlagBit(0x1)) {
            val point = pathProvider.getLocation(9).getMatrix().transform(pos)
            actor.worldX = point.getValues()[0]
            actor.worldZ = point.getValues()[1]
            clearFlagBit(0x1)
        } else {
            requestState(18)
            requestState(501)
            if (mood.isGood() && !isTired()) {
                requestState(0x3F1)
            }
            this.requestState(12, pos.getValues()[0].toInt())
            this.requestState(13, pos.getValues()[1].toInt())
            this.requestState(11, 9)
        }
        // Waits for the snowman to load, then plays parts 0 to 3, three joy jumps, then the exit
        // states.
        requestState(2001)
        requestState(0x7D0, 0)
        requestState(2000, 1)
        requestState(2000, 2)
        requestState(2000, 3)
        for (x in 0 until 3) {
            requestState(2000, 4)
        }
        requestState(14,2)
        requestState(18)
         requestState(500)
        requestState(5)
        getSpineObject().isUseCulling = false

    }

    override fun update2(elapsed: Long) {

        super.update2(elapsed)
        var dt = elapsed.toFloat() / 1000f

        when (state) {
            // In the stopAndSetState callback, command 2 starts the head-turn loop; commands 0 and
            // 1 return early.
            2000 ->   stopAndSetState(0, dt) {
                    if (currentCmd == 2){
                        var obj = checkNotNull(spineObject3)

                            playHeadTurn(obj)
                        clearFlagBit(2)
                        updateDirection()
                    }
                    if (currentCmd < 2){
                        return@stopAndSetState
                    }
                    // Runs for commands 2, 3 and 4: marks the snowman ready, retains it, and
                    // stores the moment's GMT as snowman_build_timestamp in the landscape's custom
                    // JSON before calling apply().
                    ready = true
                    landscapeModel.retainSpineObject(spineObject3)
                    var welcome = villageLandscape.getLandscapeInfo()
                     var name = "snowman_build_timestamp"
                    var bundle = JsonUtil.toMutableMap(welcome.customJson)
                    var gmt = getLandscapeContext().getMomentModel().moment.gmt
                    JsonUtil.setLong(bundle, name, gmt)
                    welcome.customJson = JsonObject(bundle)
                    welcome.apply()
            }
                                // Stays in 2001 until the snowman's spine reports loaded, then
                                // switches to state 3.
                                2001 -> if (spineObject3?.isLoaded == true) startState(3)

        }
    }

    override fun getAnimDuration(state: Int, name: String): Float {
        return if (SCALED_ANIMATIONS.contains(name)) animScale else super.getAnimDuration(state, name)
    }

    override fun initActor() {
        super.initActor()
        if (snowmanActor == null) {
            // Runs only when initialize found no existing snowman; playJump starts from the load
            // callback, and the name lets a later initialize find this actor.
            snowmanActor = loadSpineActor("snowman", "idle", 1f) { playJump(it.spine) }
            snowmanActor?.name = "snowman_spn"
        }
    }

    /**
     * The snowman's spine, or null while no snowman actor exists.
     */
    private val spineObject3: SpineObject?
        private get() = if (snowmanActor != null) snowmanActor!!.spine else null
}
