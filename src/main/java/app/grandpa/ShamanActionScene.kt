/*
 * Runs a shaman routine with the "buben" item attached, and ends it early with a finish and a joy
 * jump if rain arrives while it plays. positionAtStart queues the routine as commands, and each
 * STATE_ACTION command picks an entry of animations by its timer; it then subscribes to rain,
 * which reset undoes. startState plays that entry and zeroes horizontal velocity, update2 advances
 * it, and onRainEvent rewrites the queue.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import mood.Mood
import core.DebugFlags
import core.Logger
import events.EventBus
import geom.Point2

internal class ShamanActionScene(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, stage: Int = 0) : HomeScene("grandpa_shaman", controller, actor, stage), EventBus.EventListener {

	/**
	 * Duration returned for every own animation is the inverse of timeScale, so a timeScale of 2
	 * gives 0.5.
	 */
	private val speedScale3 = 1 / timeScale

	private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

	init {
		setPriority(1)
	}

	override fun getAnimDuration(stage: Int, anim: String): Float {
		if (animations.contains(anim)) return speedScale3
		return super.getAnimDuration(stage, anim)
	}

	override fun startState(newState: Int, newTimer: Int) {
		if (DebugFlags.isDebug && isLogEnabled)
			Logger.info("===" + actor.name + ".setState(" + getStateName(newState) + ", " + newTimer + ")")
		if (newState < STATE_ACTION) {
			super.startState(newState, newTimer)
			return
		}
		var animID = 0
		setModeProperty(newState)
		setTimerProperty(newTimer)
		when (newState) {
			STATE_ACTION -> {
				// the timer selects which shaman animation is played
				playAnimation(animID, animations[getTimerProperty()], false)
				// stop the horizontal movement
				val speed = velocity
				val zero = Point2(0f)
				speed.values[0] = zero.values[0]
				speed.values[2] = zero.values[1]
			}
		}
	}

	/**
	 * Own animations map to "rotation/0" with hasParanja and to null without it; other animations
	 * go to HomeScene.
	 */
	override fun mapRotationAnim(walkAnim: String, hasParanja: Boolean): String? {
		return if (this.animations.contains(walkAnim))
			if (hasParanja) "rotation/0" else null
		else super.mapRotationAnim(walkAnim, hasParanja)
	}

	/**
	 * Queues the finish animation (timer 1), then commands 14 with 2, 18, 500 and 5.
	 */
	override fun registerActions() {
		addCommand(STATE_ACTION, 1)
		addCommand(14, 2)
		addCommand(18)
		addCommand(500)
		addCommand(5)
	}

	override fun getStateName(state: Int): String {
		return when (state) {
			STATE_ACTION -> "ACTION"
			else -> super.getStateName(state)
		}
	}

	override fun reset() {
		super.reset()
		landscapeView.unsubscribe(this)
	}

	override fun positionAtStart() {
		val legsMap = mapOf(2 to 0, 3 to 1)
		// Leg 2 to 0 or 3 to 1 is drawn at random; with node 0 at (100, 0) and node 2 at (0, 0),
		// the offset comes out as (40..60, 0).
		val leg = legsMap.entries.random()
		// offset from the end node towards the start node, somewhere between 40% and 60% of the way
		val startPos = pathProvider.getNode(leg.value).position.minus(pathProvider.getNode(leg.key).position).times(random.nextFloat() * 0.2f + 0.4f)
		addCommand(1001)
		addCommand(1002)
		// With flag 1 the actor is placed at once at the value node minus the offset, a point
		// between the two nodes.
		if (hasFlag(1)) {
			val pos = pathProvider.getNode(leg.value).position.minus(startPos)
			actor.worldX = pos.values[0]
			actor.worldZ = pos.values[1]
		} else {
			addCommand(18)
			addCommand(501)
			if (mood.isLow() && !hasAnyHandEnabled())
				addCommand(1009, 0)
			if (leg.value == 1)
				addCommand(1, 3)
			// Offsets are negated and truncated, so (12.7, -3.4) queues 12 with -12 and 13 with 3.
			addCommand(12, -startPos.values[0].toInt())
			addCommand(13, -startPos.values[1].toInt())
			addCommand(11, leg.value)
		}
		// Timers 0, 2 and 3 are start, idle and dance; a second idle follows half the time.
		addCommand(STATE_ACTION, 0)
		addCommand(STATE_ACTION, 2)
		addCommand(STATE_ACTION, 3)
		if (random.nextBoolean())
			addCommand(STATE_ACTION, 2)
		this.isChangeLocked = true
		attachHoldableItem(1, 0, "buben", null, 0f, 1f, Point2(0f, -25f))
		super.positionAtStart()
		landscapeView.subscribe("rain", this)
	}

	override fun update2(delta: Long) {
		super.update2(delta)
		val seconds = delta / 1000f
		when (currentState) {
			STATE_ACTION -> simpleStateUpdate(0, seconds)
		}
	}

	override fun onEvent(event: Any) = onRainEvent(event as EventBus.Event)

	fun onRainEvent(event: EventBus.Event) {
		if (event.type == "rain") {
			// Rain outside the routine is ignored, because flipMode[0] must hold one of this
			// scene's animations.
			if (!this.animations.contains(flipMode[0]))
				return
			// The queue is replaced by finish, joy_jump (timer 4) and the registerActions tail,
			// and mood rises by 0.5.
			removeCmd()
			addCommand(STATE_ACTION, 1)
			addCommand(STATE_ACTION, 4)
			addCommand(14, 2)
			addCommand(18)
			addCommand(500)
			addCommand(5)
			mood.increase(0.5f)
		}
	}

	override fun initActor() {
		super.initActor()
		val buben = LandscapeSpineActor(context)
		buben.isVisible = false
		buben.name = "buben"
		buben.zipName = "grandpa"
		buben.atlasName = "grandpa"
		buben.atlasNames = arrayOf("buben.skel")
		buben.animationName = "animation"
		buben.scale = 1f
		// Loaded hidden; the callback adds it to the landscape container only if the model is not
		// yet disposed.
		buben.load { attachItem(buben, it) }
	}

	private fun attachItem(item: LandscapeSpineActor, spineActor: LandscapeSpineActor) =
		with (landscapeModel) {
			if (!isDisposed)
				container.addChild(item)
		}

	companion object {
		private const val STATE_ACTION = 2000
	}
}
