/*
 * Runs a grandpa character scene where a kite on a string is flown with the physics world and then
 * reeled back in. States below 2000 go to the base scene; 2000, 2001 and 2002 are handled here. In
 * 2000 the ropes are built and their joint length factors ramp up over five seconds, and in 2001
 * they ramp down until the ropes are hidden. update2 then either drives the released kite with
 * wind and a corrective torque, or pins it to the character. initActor must run before any state,
 * since it creates the kite and rope actors that the other methods use.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import color.ColorUtils
import core.DebugFlags
import core.Logger
import b6.NativeBridgeAccess
import core.StateUtil
import geom.Point2
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import mathutil.MathHelper
import yo.lib.mp.gl.landscape.actor.LandscapeActor as Actor
import rs.lib.mp.pixi.AtlasTask
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Scene that owns a kite actor and three rope actors as children of the character, plus the
 * physics rope ids that link them.
 */
class GrandpaKiteScene private constructor(controller: SceneController, actor: LandscapeSpineActor, variationFlags: Int) : HomeScene("grandpa_kite", controller, actor, variationFlags) {
    private lateinit var kiteActor: LandscapeActor;
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True between buildRopeShapes and hideRopes or reset; it guards against building the ropes
     * twice and switches update2 between physics flight and pinning.
     */
    private var ropesReleased = false
    /**
     * Seconds spent in state 2000 or 2001, reset on entering either; it drives the five second
     * joint length ramps.
     */
    private var  elapsedTime2 = 0f
    /**
     * Every child actor created in initActor; each gets the character's colour transform every
     * frame and is disposed on reset.
     */
    private val actors = ArrayList<Actor>()
    /**
     * Ids returned by addRopeShape for all three ropes, kept so the joint length factor can be set
     * on each one.
     */
    private val ropeShapes = ArrayList<Number>()

    init {
        setVariant(1);
    }

    private fun hideRopes() {
        // Clearing the ids first means a later setJointLengthFactors call touches no removed rope.
        ropeShapes.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        ropesReleased = false;
    }

    private fun setJointLengthFactors(value: Float) {
        // Applies the same factor to every stored rope id; it does nothing if no ropes are built.
        val w = NativeBridgeAccess.getInstance().getPhysicsWorld()
        for(ropeShape in ropeShapes) {
            w.setJointLengthFactor(ropeShape.toLong(), value)
        }
    }

    private fun buildRopeShapes() {
        // Runs at most once until hideRopes or reset clears the flag.
        if (this.ropesReleased) return
        this.ropesReleased = true

        val kiteShape = this.kiteActor.content as Convex


        // Gives the kite a physics body before the ropes are jointed to it.
        this.kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        // The character's hand point, where the main string starts.
        val kitePinWorldXY = getPointPosition("object_l")

        // World position of kite vertex 2, the tail tip at local (0, 60), rotated by the kite's
        // rotation; the rotation is converted from radians to degrees before the call.
        val kiteWorldPose = this.kiteActor.getWorldPositionXY().add(kiteShape.getVertices()[2].rotate(Math.toDegrees(this.kiteActor.getRotation().toDouble()).toFloat()))


        // main string
        val ropeShape = this.ropeActor.content as Path
        // Lays the 15 path points evenly from the hand to the kite tip: i / 14 gives 0 at point 0
        // and 1 at point 14, and point 7 sits halfway.
        for (i in 0 until 15) {
            val ropePoints = ropeShape.getPoints()
            ropePoints[i] = kitePinWorldXY.add(kiteWorldPose.sub(kitePinWorldXY).mul(i / 14f))
        }
        this.ropeActor.setVisible(true)
        this.ropeShapes.addAll(
            this.ropeActor.addRopeShape(ropeShape.getLength(), 0.1f, Point2(0f, 10f), 0f, true, true)
        )
        // Joins main string point 14 to the kite's tail vertex. Point 0 stays at the hand, and
        // update2 moves it there every frame.
        this.kiteActor.addJointBall(this.ropeActor, 0, 14, kiteShape.getVertices()[2], Point2(0f, 0f))

        // free string 1
        val ropeShape1 = this.freeRopeActor1.content as Path
        val ropePoints1 = ropeShape1.getPoints()
        // The free tail strings start collapsed on the kite tip and fall out under physics.
        ropePoints1.fill(kiteWorldPose)
        this.freeRopeActor1.setVisible(true)
        this.ropeShapes.addAll(
            this.freeRopeActor1.addRopeShape(ropeShape.getLength() * 2f, 0.1f, Point2(0f, 18f), 1.3f, true)
        )
        this.kiteActor.addJointBall(this.freeRopeActor1, 0, 0, kiteShape.getVertices()[2], Point2(0f))


        // free string 2
        val ropeShape2 = this.freeRopeActor2.content as Path
        val ropePoints2 = ropeShape2.getPoints()
        ropePoints2.fill(kiteWorldPose)
        this.freeRopeActor2.setVisible(true)
        this.ropeShapes.addAll(
            this.freeRopeActor2.addRopeShape(ropeShape.getLength() * 2f, 0.1f, Point2(0f, 12f), 1.3f, true)
        )
        this.kiteActor.addJointBall(this.freeRopeActor2, 0, 0, kiteShape.getVertices()[2], Point2(0f))


    }

    override fun startState(value: Int, delta: Int) {
        // Logs state changes only when both debug and log flags are on.
        if (DebugFlags.isDebug) {
            if (isLogEnabled) {
                Logger.info("===" + this.actor.getName() + ".setState(" + getStateName(value) + ", " + delta + ")")
            }
        }

        // Any state below 2000 belongs to the base scene.
        if (value <2000) {
            super.startState(value, delta)
            return
        }

        this.setModeProperty(value)
        this.setTimerProperty(delta)

        when(value) {
            2000 -> {
                this.elapsedTime2 = 0f
                this.buildRopeShapes()
                // Joints start at factor 0, and update2 ramps them to 1 over five seconds.
                this.setJointLengthFactors(0f)
                playAnimation(0, "stand", true)
            }
            2001 -> {
                this.elapsedTime2=0f
                playAnimation(0, "stand", true)
            }
            2002 -> {
                this.kiteActor.setVisible(true)
                // Shows the kite, then runs base state 3 with a zero timer.
                super.startState(3, 0)
            }
        }
    }

    override fun chooseNextState() {
        // Once time exceeds 18, the sequence reels the kite in with 2001 before the later states;
        // otherwise state 9 and two actions are queued.
        if (time > 18f) {
            queueState(8)
            queueAction(14, 2)
            queueState(2001)
            queueState(18)
            queueState(500)
            queueState(5)
            return
        }
        queueState(9)
        queueAction(14, 9)
        queueAction(14, 3)
    }

    override fun reset() {
        super.reset()

        this.ropeShapes.clear()
        // Clearing the flag lets buildRopeShapes run again after the reset.
        this.ropesReleased = false
        for (a in actors) a.dispose()
        actors.clear()

        this.getLandscape().cleanUp()
    }

    override fun positionAtStart() {
        this.queueAction(1001, 0)
        this.queueAction(1002, 0)

        // With flag bit 1, the character is placed straight at spot 2; otherwise states 18 and 501
        // come before and after showing the kite.
        if (this.hasFlagBit(1)) {
            val p = this.pathProvider.getSpot(2).getPosition()
            this.actor.setWorldX(p.getValues()[0])
            this.actor.setWorldZ(p.getValues()[1])
            queueState(2002)
        } else {
            queueState(18)
            queueState(2002)
            queueState(501)
        }
        this.queueAction(502, 0)
        queueState(2000) // run kite physics
        // The base call runs after this scene's states and actions are queued.
        super.positionAtStart()
    }

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)

        val deltaS: Float = deltaMs / 1000f
        val currentState = this.getCurrentState()

        when (currentState) {
            2000 -> {
                this.elapsedTime2 += deltaS
                // Factor ramps linearly and is clamped to [0, 1]; at 2.5 s it is 0.5.
                this.setJointLengthFactors(min(max(this.elapsedTime2 / 5f, 0f), 1f))
                val isEnded = this.elapsedTime2 >= 5f
                // The state ends once five seconds have passed.
                this.updateWithSpeed(deltaS) { isEnded }
            }
            2001 -> {
                this.elapsedTime2 += deltaS
                // Reverse ramp: 1 at entry and 0 after five seconds, when the ropes are hidden.
                this.setJointLengthFactors(1-min(max(this.elapsedTime2 / 5f, 0f), 1f))
                if (this.ropesReleased && this.elapsedTime2 >= 5f) {
                    this.hideRopes()
                }

                val isEnded = Ref.BooleanRef()
                if (!this.ropesReleased) {
                    val pinWorldXY = getPointPosition("center_obj")
                    // Target sway angle, mirrored by the character's facing direction.
                    val a = MAX_SWAY_ANGLE * - StateUtil.getDirectionSign(this.actor.getDirection())

                    // Exponential easing toward the hand point: at deltaS = 0.016, exp(-0.064) ≈
                    // 0.938, so about 6% of the gap closes each frame, independent of frame rate.
                    this.kiteActor.setWorldX(pinWorldXY.getValues()[0] + (this.kiteActor.getWorldX() - pinWorldXY.getValues()[0]) * exp(-deltaS*4f))
                    this.kiteActor.setWorldY(pinWorldXY.getValues()[1] + (this.kiteActor.getWorldY() - pinWorldXY.getValues()[1]) * exp(-deltaS*4f))
                    this.kiteActor.setRotation(MathHelper.lerp(a, this.kiteActor.getRotation(), exp(-deltaS*4f)))
                    // The state ends when the kite is within 1 unit of the point on both axes and
                    // its rotation is within 1 of zero; while ropes remain, it stays false.
                    isEnded.element =
                        abs(this.kiteActor.getWorldX() - pinWorldXY.getValues()[0]) < 1f
                                && abs(this.kiteActor.getWorldY() - pinWorldXY.getValues()[1]) < 1f
                                && abs(this.kiteActor.getRotation() - 0f) < 1f
                }
                this.updateWithSpeed(deltaS) { isEnded.element }
            }
        }


        if (this.ropesReleased) {
            // Wind speed is scaled by 50 before it reaches the physics world.
            val w = this.getLandscape().getContext().getWindSpeed()

            val nb = NativeBridgeAccess.getInstance()
            val world = nb.getPhysicsWorld()
            world.setWind(this.getLandscapeView().getWeather().getWindDirection(), w*50f, 0f)


            val kitePinWorldXY = getPointPosition("object_l")
            val ropeBodyId = (this.ropeActor.getPhysicsBody()[0]).toLong()
            // Moves the main string's first body onto the hand point every frame, so the string
            // follows the character.
            world.setBodyPosition(ropeBodyId, kitePinWorldXY.getValues()[0], kitePinWorldXY.getValues()[1])

            var angle = this.kiteActor.getRotation()

            // normalize angle to [-pi, pi)
            angle = (angle + PI.toFloat()) % (2f * PI.toFloat())
            // Kotlin's % keeps the dividend's sign, so negative results are wrapped up into range.
            if (angle < 0f) angle += 2f * PI.toFloat()
            val angleSigned = angle - PI.toFloat()

            // deviation from pi/2
            val d = PI.toFloat() / 2f - abs(angleSigned)

            // required corrective torque
            val requiredTorque = Math.signum(angleSigned) * d
            val torquePower = 90f
            this.kiteActor.applyTorque(requiredTorque * torquePower)

        } else if (this.getCurrentState() != 2001){
            val pinWorldXY = getPointPosition("center_obj")
            this.kiteActor.setWorldX(pinWorldXY.getValues()[0])
            this.kiteActor.setWorldY(pinWorldXY.getValues()[1])
            this.kiteActor.setWorldZ(this.actor.getWorldZ())
            this.kiteActor.setRotation(MAX_SWAY_ANGLE * - StateUtil.getDirectionSign(this.actor.getDirection()))
        }
        for (a in actors) {
            // Keeps the kite and ropes tinted exactly like the character.
            ColorUtils.copy(this.actor.content.requestColorTransform(), a.content.requestColorTransform())

        }
    }

    override fun getWalkVariant(): Int {
        return 0
    }

    override fun initActor() {
        super.initActor()

        // Rhombus in local units, from top (0, -33) to tail tip (0, 60), 44 wide.
        val kiteVertices = arrayOf(Point2(0f, -33f), Point2(22f, 0f), Point2(0f, 60f), Point2(-22f, 0f))
        val kiteShape = Convex()
        kiteShape.setColor(0xffffff)
        kiteShape.setVertices(kiteVertices)
        // The UV v value 0.3548… is (0 - (-33)) / 93, mapping the side vertices onto the texture's
        // height.
        kiteShape.setUvs(arrayOf(Point2(0.5f, 0f), Point2(1f, 0.35483870967742f), Point2(0.5f, 1f), Point2(0f, 0.35483870967742f)))
        this.kiteActor = LandscapeActor(this.getLandscapeView(), kiteShape)
        this.actor.addChild(this.kiteActor)
        this.actors.add(this.kiteActor)
        this.kiteActor.setZOrderUpdateEnabled(true)
        this.kiteActor.setVisible(false)
        // Coordinate space 1 is used for the kite and every rope actor, all set explicitly.
        this.kiteActor.setCoordinateSpace(1)
        this.kiteActor.setWorldX(this.actor.getWorldX())
        // Places the kite so its tail tip (y = 60) sits at world Y -300, giving kite Y -360.
        this.kiteActor.setWorldY(-300f - kiteShape.getVertices()[2].getValues()[1])
        this.kiteActor.setWorldZ(this.actor.getWorldZ())
        this.kiteActor.setRotation(0f)

        val ropeVertices = ArrayList<Point2>()
        for (i in 0 until 15) {
            // Fifteen points rising 20 units apart from 50 above the character; the top point is
            // 330 above it.
            ropeVertices.add(Point2(this.actor.getWorldX(), this.actor.getWorldY()-50f - i * 20f))
        }
        val ropeShape = Path()
        ropeShape.setColor(0xffffff)
        ropeShape.setLineWidth(1f)
        ropeShape.setLineCap(4)
        ropeShape.setPoints(ropeVertices.toTypedArray())

        this.ropeActor = LandscapeActor(this.getLandscapeView(), ropeShape)
        this.actor.addChild(this.ropeActor)
        this.actors.add(this.ropeActor)
        this.ropeActor.setZOrderUpdateEnabled(true)
        this.ropeActor.setVisible(false)
        this.ropeActor.setCoordinateSpace(1)
        this.ropeActor.setWorldX(0f)
        this.ropeActor.setWorldY(0f)
        this.ropeActor.setWorldZ(this.actor.getWorldZ())


        val ropeVertices1 = ArrayList<Point2>()
        for (i in 0 until 8) {
            // Eight points hanging from the kite tip 36 units apart, spanning 252 units; the
            // second tail string uses 24, spanning 168.
            ropeVertices1.add(Point2(this.kiteActor.getWorldX() + kiteShape.getVertices()[2].getValues()[0], this.kiteActor.getWorldY() + kiteShape.getVertices()[2].getValues()[1] + i * 36f))
        }
        val ropeShape1 = Path(true)
        ropeShape1.setColor(0xffffff)
        ropeShape1.setLineWidth(4f)
        ropeShape1.setLineCap(4)
        ropeShape1.setPoints(ropeVertices1.toTypedArray())

        this.freeRopeActor1 = LandscapeActor(this.getLandscapeView(), ropeShape1)
        this.actor.addChild(this.freeRopeActor1)
        this.actors.add(this.freeRopeActor1)
        this.freeRopeActor1.setZOrderUpdateEnabled(true)
        this.freeRopeActor1.setVisible(false)
        this.freeRopeActor1.setCoordinateSpace(1)
        this.freeRopeActor1.setWorldX(0f)
        this.freeRopeActor1.setWorldY(0f)
        this.freeRopeActor1.setWorldZ(this.actor.getWorldZ())

        val ropeVertices2 = ArrayList<Point2>()
        for (i in 0 until 8) {
            ropeVertices2.add(Point2(this.kiteActor.getWorldX() + kiteShape.getVertices()[2].getValues()[0], this.kiteActor.getWorldY() + kiteShape.getVertices()[2].getValues()[1] + i * 24f))
        }
        val ropeShape2 = Path(true)
        ropeShape2.setColor(0xffffff)
        ropeShape2.setLineWidth(4f)
        ropeShape2.setLineCap(4)
        ropeShape2.setPoints(ropeVertices2.toTypedArray())

        this.freeRopeActor2 = LandscapeActor(this.getLandscapeView(), ropeShape2)
        this.actor.addChild(this.freeRopeActor2)
        this.actors.add(this.freeRopeActor2)
        this.freeRopeActor2.setZOrderUpdateEnabled(true)
        this.freeRopeActor2.setVisible(false)
        this.freeRopeActor2.setCoordinateSpace(1)
        this.freeRopeActor2.setWorldX(0f)
        this.freeRopeActor2.setWorldY(0f)
        this.freeRopeActor2.setWorldZ(this.actor.getWorldZ())


        // Textures load asynchronously, and the shapes are drawn untextured until the finish
        // callback runs.
        val atlasTask = AtlasTask(this.getLandscapeView().getRenderer(), this.getLandscape().getResourcePath() + "/kite", 4)
        atlasTask.onFinishSignal.add {
            val atlas = atlasTask.getAtlas()
            kiteShape.setTexture(atlas.getTexture("rhomb_classic"))
            ropeShape1.setStrokeTexture(atlas.getTexture("rope1"))
            ropeShape2.setStrokeTexture(atlas.getTexture("rope2"))
        }
        atlasTask.start()
    }
    companion object {
        /**
         * Sway angle in radians, negated by the facing sign.
         */
        private val MAX_SWAY_ANGLE = 0.6981317f
        /**
         * Lets callers write GrandpaKiteScene(controller, actor, flags) even though the
         * constructor is private.
         */
        operator fun invoke(controller: SceneController, actor: LandscapeSpineActor, variationFlags: Int):GrandpaKiteScene {
            return GrandpaKiteScene(controller, actor, variationFlags)
        }
    }
}
