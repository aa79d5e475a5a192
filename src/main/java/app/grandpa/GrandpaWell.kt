/*
 * Scripts a single well visit: grandpa starts fully transparent at node 2, walks to node 33 unless
 * flag bit 1 places him there directly, then takes water and walks back to exit. chooseAction is
 * empty, so onActivate queues the whole visit up front. During take-water, update2 copies
 * grandpa's track time onto the well spine so both animations stay in step. Walk, blend and speed
 * overrides choose the bucket-carrying walk animations, and on the way back the walk mixes into
 * the home-in animation after a short 0.25 blend.
 */
package app.grandpa

import core.DebugFlags
import core.Logger
import geom.Point2
import app.actor.LandscapeSpineActor as SpineActor

class GrandpaWell(controller: SceneController, actor: SpineActor, rootState: Int = 0) : HomeScene("grandpa_well", controller, actor, rootState) {
	private val wellSpine get() = wellActor.spine
	/**
	 * Looked up by name on every access; the cast throws if "well_spn" is missing or is not a
	 * SpineActor.
	 */
	private val wellActor get() = rootContainer.getChildByName("well_spn") as SpineActor

	init {
		directionMode = 1
		exitMargin = 0f
	}

	override fun getHomeOutAnimation(instant: Boolean): Pair<String, String> {
		setDirectionIndex(1)
		updateDirection()
		// require throws when instant is false, so only the instant path ever returns.
		require(instant)
		return Pair(if (instant) "well/home_out" else "", "open_home_out")
	}

	override fun startState(state: Int, stateVariant: Int) {
		if (DebugFlags.isDebug && isDebugEnabled) Logger.info("===${actor.name}.setState(${getStateName(state)}, $stateVariant)")
		if (state < 2000) {
			super.startState(state, stateVariant)
			return
		}
		setModeProperty(state)
		setTimerProperty(stateVariant)
		if (state == 2000) {
			playAnimation(0, "well/take_water", false)
			// The well's own animation restarts with take-water; update2 then keeps its track time
			// matched.
			wellSpine.setAnimation(0, ANIMATION_NAME, false, false)
			// Zero offset: resets the velocity's x and z before the take-water animation.
			val offset = Point2(0f)
			velocity.v0 = offset.v0
			velocity.v2 = offset.v1
		}
	}

	override fun currentSpeedFactor(): Float {
		// With nothing on track 0, the speed factor is 0.
		val anim = actorSpine.state.getCurrent(0)?.animationName ?: return 0f
		// Well walk animations move at baseSpeed * speedS instead of the base factor.
		if (anim.startsWith("well/") && anim.contains("walk")) return baseSpeed * speedS
		return super.currentSpeedFactor()
	}

	override fun getBlendDuration(cur: String, next: String): Float {
		// home_out cuts in with no blend, and home_in_45 blends over 0.25.
		if (next.contains("home_out")) return 0f
		if (next.contains("home_in_45")) return 0.25f
		return super.getBlendDuration(cur, next)
	}

	override fun chooseAction() {
	}

	override fun getStateName(state: Int): String {
		return when (state) {
			ANIM_TAKE_WATER -> "TAKE_WATER"
			else -> super.getStateName(state)
		}
	}

	override fun onActivate() {
		val node = pathProvider.getNode(0x02)
		var p = node.position
		actor.worldX = p.v0
		actor.worldZ = p.v1 + 2

		actorSpine.alpha = 0f

		queueState(1001, 0)
		queueState(1002, 0)

		val alreadyRestored = hasFlagBit(1)
		if (alreadyRestored) {
			val n = pathProvider.getNode(WALK_NODE)
			p = n.position
			actor.worldX = p.v0
			actor.worldZ = p.v1
		}
		else {
			addCmd(18)
			queueState(501, 1)
			// Node 2 is linked to 33 only on the walking path; the return link below is made in
			// both cases.
			linkNodes(0x02, WALK_NODE)
		}
		queueState(ANIM_TAKE_WATER, 0)
		linkNodes(WALK_NODE, 0x02)
		addCmd(18)
		queueState(500, 0)
		queueState(5, 0)

		super.onActivate()
	}

	override fun update2(dt: Long) {
		super.update2(dt)
		if (currentState == ANIM_TAKE_WATER) {
			val entry = getTrackEntries()[0]
			val lastEntry = wellSpine.state.getCurrent(0)
			// When grandpa's entry is missing or complete, the scene moves to state 3.
			if (entry != null && lastEntry != null) lastEntry.trackTime = entry.trackTime
			if (entry == null || entry.isComplete) setState(3)
		}
	}

	override fun getWalkVariant() = 0

	/**
	 * For example, on the first segment at speed 10 facing direction 1 the name is
	 * walk_empty_bucket, and facing any other direction it is walk_full_bucket. At speed 25 it is
	 * diagonal_walk_45. On later segments at speed 25 it is diagonal_walk_from_45, and below 20 it
	 * stays walk_empty_bucket.
	 */
	override fun getMoveAnimName(speed: Float, firstTime: Boolean): String {
		if (moveModeName == "walk") {
			var name = "well/walk_empty_bucket"
			if (firstTime) {
				if (speed < 20) {
					if (direction != 1) name = "well/walk_full_bucket"
				}
				else name = "well/diagonal_walk_45"
			} else if (!(speed < 20)) {
				name = "well/diagonal_walk_from_45"
			}
			return name
		} else {
			return super.getMoveAnimName(speed, firstTime)
		}
	}

	override fun getHomeInAnimation(adjustedState: Int): Pair<String, String> {
		return Pair("well/home_in_45", "open_home_in_well")
	}

	companion object {
		const val ANIM_IDLE = 0
		const val ANIM_TAKE_WATER = ANIM_IDLE + 2000

		const val ANIMATION_NAME = "animation"
		const val WALK_NODE = 33
	}
}
