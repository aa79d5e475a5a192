/*
 * Runs a mushroom-picking loop for grandpa: each turn chooseAction may queue one of two scene
 * animations and then either queues state 502 or walks back toward a target point. onActivate must
 * run first, because it reads targetPoint from node 36, places or routes the actor, attaches the
 * basket and registers for "rain". States 2000 and 2001 start their animations in startState, and
 * update2 advances them. A rain event, or elapsed time past 120, makes the next chooseAction queue
 * the leaving sequence instead.
 */
package app.grandpa

import core.DebugFlags
import core.Logger
import events.EventBus
import geom.Point2
import mood.Mood
import util.WeightedPicker as WeightedChooser
import app.actor.LandscapeSpineActor as SpineActor

class GrandpaMushrooms(controller: SceneController, actor: SpineActor, private val mood: Mood, rootState: Int = 0) : HomeScene("grandpa_mushrooms", controller, actor, rootState), EventBus.EventListener {
	private var rained = false
	private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
	private var targetPoint = Point2(0.0f, 0.0f)
	/**
	 * Fixed when the object is built; getAnimDuration returns it for both scene animations.
	 */
	private val speedFactor = 1f/timeScale

	/**
	 * Node 36 is both the target read in onActivate and the variant passed with state 11 in
	 * chooseAction.
	 */
	private val pointIndex = 36

	init {
		directionMode = 1
	}

	override fun startState(state: Int, stateVariant: Int) {
		if (DebugFlags.isDebug && isDebugEnabled) Logger.info("===${actor.name}.setState(${getStateName(state)}, $stateVariant)")
		// States below 2000 go to the base class. State 2000 plays animations[0], and 2001 plays
		// animations[1]. Any other state of 2000 or more only sets its mode and timer.
		if (state < 2000) {
			super.startState(state, stateVariant)
			return
		}
		setModeProperty(state)
		setTimerProperty(stateVariant)
		if (state == 2000 || state == 2001) {
			playAnimation(0, animations[state - 2000], false)
		}
	}

	/**
	 * Uses the rotation animation for the scene animations when mixed with movement.
	 */
	override fun mapRotationAnim(walkAnim: String, moveMixin: Boolean): String? {
		// Only the two scene animations are remapped: with moveMixin they use "rotation/0", and
		// without it they get null.
		if (walkAnim != animations[0] && walkAnim != animations[1]) {
			return super.mapRotationAnim(walkAnim, moveMixin)
		}
		return if (moveMixin) "rotation/0" else null
	}

	/**
	 * Choose next action.
	 */
	override fun chooseAction() {
		// rained is set only by onRainEvent, so after rain every later call takes this leaving
		// branch.
		if (rained || elapsedTime > 120) {
			queueState(14, 2)
			addCmd(18)
			queueState(500, 0)
			queueState(5, 0)
			speed = 1.0f
			return
		}
		// Outcome 0 matches no branch, so on that turn no animation is queued and only the
		// movement below follows.
		val chooser = WeightedChooser(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2))
		when (chooser.choose()) {
			1 -> queueState(ANIM_IT_SEEMS, 0)
			2 -> queueState(ANIM_PLUCK, 0)
		}
		// && binds tighter than ||. For example, with the target at x 1000 and the actor at 200
		// facing right (direction 2), the offset is 800 > 700, so state 502 variant 1 is queued.
		// At an offset of 100 facing right, the else branch queues state 12 with -50 - 100 = -150.
		val dirToTree = targetPoint.v0 - posWS.v0
		val isRight = actor.direction == 2
		if (dirToTree > 700 && isRight || (dirToTree < 0 && !isRight)) queueState(502, if (isRight) 1 else 0)
		else {
			queueState(12, (if (isRight) -50 else 50) - dirToTree.toInt())
			queueState(11, pointIndex)
			speed = 0.6f
		}
	}

	override fun getStateName(state: Int): String {
		return when (state) {
			ANIM_IT_SEEMS -> "IT_SEEMS"
			ANIM_PLUCK -> "PLUCK"
			else -> super.getStateName(state)
		}
	}

	override fun reset() {
		super.reset()
		clearItem("basket")
		eventBus.removeListener(this)
	}

	override fun onActivate() {
		targetPoint = pathProvider.getNode(pointIndex).position
		queueState(1001, 0)
		queueState(1002, 0)

		// When flag bit 1 is set, the actor is placed straight on the target node. Otherwise the
		// queued commands walk it there through state 14 with pointIndex.
		val alreadyRestored = hasFlagBit(1)

		if (alreadyRestored) {
			actor.worldX = targetPoint.v0
			actor.worldZ = targetPoint.v1
		}
		else {
			addCmd(18)
			addCmd(501)
			if (mood.isRaining && !hasAnyHandEnabled()) queueState(1009, 0)
			queueState(14, pointIndex)
		}

		changeLocked = true

		// The basket attached here is removed again by clearItem in reset.
		attachItem(1, 1, "basket", null, 0f, 1f, Point2(0f, -45f))

		super.onActivate()
		eventBus.addListener("rain", this)
	}

	override fun update2(dt: Long) {
		super.update2(dt)

		// dt arrives in milliseconds and is converted to seconds for simpleStateUpdate.
		val dta = dt/1000f
		val cs = currentState
		if (cs == ANIM_IT_SEEMS || cs == ANIM_PLUCK) {
			simpleStateUpdate(0, dta)
		}
	}

	override fun onEvent(event: Any) {
		// The cast throws if anything other than an EventBus.Event is delivered.
		onRainEvent(event as EventBus.Event)
	}

	override fun getAnimDuration(trackIndex: Int, animation: String): Float {
		if (animations.contains(animation)) return speedFactor
		return super.getAnimDuration(trackIndex, animation)
	}

	fun onRainEvent(e: EventBus.Event) {
		if (e.name == "rain") {
			rained = true
			// Besides setting the flag, state 9 is queued right away, before the next
			// chooseAction.
			queueState(9, 0)
		}
	}

	override fun initActor() {
		super.initActor()
		loadSkeleton("basket", "animation", 1.0f)
	}

	companion object {
		const val ANIM_IDLE = 0
		const val ANIM_IT_SEEMS = ANIM_IDLE + 2000
		const val ANIM_PLUCK = ANIM_IT_SEEMS + 1
	}
}
