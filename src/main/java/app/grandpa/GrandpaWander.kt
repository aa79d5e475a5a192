/*
 * Walks grandpa between random nodes from one of two fixed node lists, queueing 2 to 4 mini
 * animations after each route. When snowing, a sweat animation may also be queued before and after
 * them. Every mini animation is state 2000, and its variant indexes the animations array. Once
 * elapsed time passes 90, or rain arrives outside the exit states, grandpa routes to node 2 and
 * the exit sequence is queued. update2 recomputes the animation speed from mood intensity each
 * frame.
 */
package app.grandpa

import core.DebugFlags
import core.Logger
import events.EventBus
import rs.lib.mp.event.EventListener
import kotlin.random.Random
import mood.Mood
import app.actor.LandscapeSpineActor as SpineActor

class GrandpaWander(controller: SceneController, actor: SpineActor, private val mood: Mood, rootState: Int = 0) : HomeScene("grandpa_wander", controller, actor, rootState), EventListener<EventBus.Event> {
	/**
	 * Assigned only in onActivate; a chooseAction before that throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var points: List<Int>
	private var speedFactor = 1f
	/**
	 * Index 7, the sweat animation, is queued only in the snowing branches, because the random
	 * picks use nextInt(7), which gives 0 to 6.
	 */
	private val animations = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed",
			"mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head",
			"mini_scene/pluck_a_flower", "mini_scene/thinkig_like_steve", "mini_scene/sweat")

	init {
		directionMode = 1
		speed = 0.65f
	}

	override fun startState(state: Int, stateVariant: Int) {
		if (DebugFlags.isDebug && isDebugEnabled) Logger.info("===${actor.name}.setState(${getStateName(state)}, $stateVariant)")
		if (state < 2000) {
			super.startState(state, stateVariant)
			return
		}
		setModeProperty(state)
		setTimerProperty(stateVariant)
		// The variant must be 0 to 7, or the array access throws.
		if (state == 2000) {
			playAnimation(0, animations[stateVariant], false)
		}
	}


	/**
	 * Uses the rotation animation for the scene animations when mixed with movement.
	 */
	override fun mapRotationAnim(walkAnim: String, moveMixin: Boolean): String? {
		if (animations.contains(walkAnim) && moveMixin) {
			return "rotation/0"
		}
		return super.mapRotationAnim(walkAnim, moveMixin)
	}

	/**
	 * Choose next action.
	 */
	override fun chooseAction() {
		val et = elapsedTime
		if (et > 90) {
			// stop this idle activity
			addRouteToNodeWithDefaults(2)
			addCmd(18)
			queueState(500, 0)
			queueState(5, 0)
			return
		}

		// Draws fresh random nodes from points until addRouteToNodeWithDefaults returns non-zero;
		// there is no retry limit.
		while (addRouteToNodeWithDefaults(points.random(Random)) == 0) {
			// retry with another random point until a route is added
		}
		// nextFloat() > 0.7 succeeds about 30% of the time.
		if (mood.isSnowing && randomGen.nextFloat() > 0.7f) queueState(ANIM_STATE, 7)
		// nextInt(2, 5) gives 2, 3 or 4 animations.
		val n = randomGen.nextInt(2, 5)
		for (i in 0 until n) {
			val index = random.nextInt(7)
			queueState(ANIM_STATE, index)
		}
		if (mood.isSnowing && randomGen.nextFloat() > 0.7f) queueState(ANIM_STATE, 7)
	}

	override fun getStateName(state: Int): String {
		return if (state == 2000) "ACTION" else super.getStateName(state)
	}

	override fun reset() {
		super.reset()
		eventBus.removeListener(this)
	}

	override fun onActivate() {
		points = if (randomGen.nextBoolean()) {
			listOf(8, 9, 34, 2, 3, 18)
		} else {
			listOf(1, 23, 0, 5)
		}
		queueState(1001, 0)
		queueState(1002, 0)
		val alreadyRestored = hasFlagBit(1)
		if (alreadyRestored) {
			val node = points.random(Random)
			val pos = pathProvider.getNode(node).position
			actor.worldX = pos.v0
			actor.worldZ = pos.v1
		}
		else {
			addCmd(18)
			addCmd(501)
			if (mood.isRaining && !hasAnyHandEnabled()) queueState(1009, 0)
		}
		super.onActivate()
		eventBus.addListener("rain", this)
	}

	override fun update2(dt: Long) {
		super.update2(dt)

		// For example, intensity 0 gives 0.7 and intensity 1 gives about 0.5; getAnimDuration
		// returns this value for every mini animation.
		speedFactor = 0.7f - 0.19999999f * mood.intensity
		val dta = dt * 0.001f

		if (currentState == ANIM_STATE) {
			simpleStateUpdate(0, dta)
		}
	}

	override fun onEvent(event: EventBus.Event) {
		onRainEvent(event)
	}

	override fun getAnimDuration(trackIndex: Int, animation: String): Float {
		if (animations.contains(animation)) return speedFactor
		return super.getAnimDuration(trackIndex, animation)
	}

	fun onRainEvent(e: EventBus.Event) {
		if (e.name == "rain") {
			// States 500 and 5 end the exit sequence, so rain during them leaves the queue as it
			// is.
			if (listOf(500, 5).contains(currentState)) {
				// do not interrupt
				return
			}
			// The current command is dropped before the rain sequence, states 1010 and 1011 around
			// a walk to node 2, is queued ahead of the exit.
			removeCmd()
			queueState(1010, 0)
			queueState(14, 2)
			queueState(1011, 0)
			addCmd(18)
			queueState(500, 0)
			queueState(5, 0)
		}
	}

	override fun initActor() {
		super.initActor()
		playUmbrellaAnim()
	}

	companion object {
		const val ANIM_IDLE = 0
		const val ANIM_STATE = ANIM_IDLE + 2000
	}
}
