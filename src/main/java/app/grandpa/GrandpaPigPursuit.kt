/*
 * Runs a chase in which grandpa follows one of two landscape position sets while a separate pig
 * actor is kept 200 units off his position, on the side he faces. The position set is picked once,
 * lazily, and is shared by the route set in init and the end node chosen in onActivate. update2
 * plays a random pig sound every 1 to 3 time units and copies grandpa's position and direction to
 * the pig. reset removes the pig from its container if it is staged.
 */
package app.grandpa

import core.DebugFlags
import core.DirectionUtil
import core.Logger
import geom.Point2
import kotlin.random.Random
import app.actor.LandscapeSpineActor as SpineActor

class GrandpaPigPursuit(controller: SceneController, actor: SpineActor) : HomeScene("grandpa_pig_pursuit", controller, actor, 0) {
	private var nextSoundTime = 0f
	/**
	 * lazy makes both getPoints calls see the same random choice.
	 */
	private val pointsLazy = lazy {
		if (randomGen.nextBoolean()) landscape.getPrimaryPositions() else landscape.getSecondaryPositions()
	}
	private fun getPoints() = pointsLazy.value
	private val pigSpine = landscape.getPigActor().spine

	init {
		directionMode = 1
		setRoute(landscape.getPositions().findRoute(getPoints()))
		// This z offset is added to the nearest path point's z in onActivate.
		targetPos.v1 = -30f
	}

	override fun startState(state: Int, stateVariant: Int) {
		if (DebugFlags.isDebug && isDebugEnabled) Logger.info("===${actor.name}.setState(${getStateName(state)}, $stateVariant)")
		super.startState(state, stateVariant)
	}

	/**
	 * Choose next action.
	 */
	override fun chooseAction() {
		addCmd(5)
	}

	override fun reset() {
		super.reset()
		if (landscape.getPigActor().stage != null) {
			landscape.getContainer().removeChild(landscape.getPigActor())
		}
	}

	override fun onActivate() {
		addCmd(1001)
		addCmd(1002)
		addCmd(9)

		// nextInt(2) gives 0 or 1, so dir is -1 or +1.
		val dir = 2*randomGen.nextInt(2) - 1
		// Going right (dir +1), the start point is the left edge 0; going left, it is the view
		// width.
		val pigWS = Point2(if (dir > 0) 0f else landscapeView.getWidth(), 0f)

		for (i in 0 until 5) {
			val point = pathProvider.nearestPoint(actor.worldPositionXZ)
			actor.worldZ = point.v1 + targetPos.v1
			actor.screenX = rootContainer.globalToLocal(pigWS).v0
		}
		// For example, with dir +1 the actor starts 240 to the left of its placed x.
		actor.worldX = actor.worldX - dir*240 // pursuit pig starts away

		setDirectionIndex(DirectionUtil.fromSign(dir))
		// Moving right ends at the last point of the set, and moving left at the first.
		val targetNode = if (dir > 0) getPoints().last() else getPoints().first()
		queueState(14, targetNode)

		super.onActivate()
	}

	override fun update2(dt: Long) {
		super.update2(dt)

		if (elapsedTime > nextSoundTime) {
			// nextInt(5) yields 0 to 4, giving pig1.ogg to pig5.ogg; Random.nextInt(1, 4) adds 1,
			// 2 or 3.
			val i = random.nextInt(5)
			playSound("pig${i + 1}.ogg")
			nextSoundTime = elapsedTime + Random.nextInt(1, 4)
		}

		landscape.getPigActor().visible = true
		landscape.getPigActor().direction = actor.direction
		landscape.getPigActor().worldPositionXZ = actor.worldPositionXZ
		// Direction 2 puts the pig 200 to the right; any other direction puts it 200 to the left.
		if (direction == 2) landscape.getPigActor().worldX += 200
		else landscape.getPigActor().worldX -= 200
	}

	override fun initActor() {
		super.initActor()
		// The looping "run" animation is set only once the pig actor has finished loading.
		landscape.getPigActor().load {
			pigSpine.setAnimation(0, "run", true)
		}
	}

	companion object
}
