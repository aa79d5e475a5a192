/*
 * Plays one animation given at construction, looped on track 0, as the scene's only custom state,
 * queued after commands 1001 and 1002. For "sleigh/idle" the head also gets random forward
 * variation and its own delay rules.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import animations.AnimationNames
import core.DebugFlags
import core.Logger
import scene.landscape.CharacterActor
import core.FloatRange
import util.RandomUtils

class SingleAnimationScene(controller: SceneController, actor: LandscapeSpineActor, private val animation: String, id: Int) : HomeScene("grandpa_single_animation", controller, actor, id) {

	private val walkAnims = arrayOf("sleigh/idle")

	init {
		setPriority(1)
	}

	override fun startState(newState: Int, newTimer: Int) {
		if (DebugFlags.isDebug && isLogEnabled)
			Logger.info("===" + actor.name + ".setState(" + getStateName(newState) + ", " + newTimer + ")")
		// Base states below STATE_ACTION stay with HomeScene.
		if (newState < STATE_ACTION) {
			super.startState(newState, newTimer)
			return
		}
		setModeProperty(newState)
		setTimerProperty(newTimer)
		val trackID = 0
		when (newState) {
			STATE_ACTION -> playAnimation(trackID, animation, true)
		}
	}

	override fun registerActions() {

	}

	override fun getStateName(state: Int): String {
		return when (state) {
			STATE_ACTION -> "RUN_ANIM"
			else -> super.getStateName(state)
		}
	}

	override fun positionAtStart() {
		addCommand(1001)
		addCommand(1002)
		addCommand(STATE_ACTION)
		if (this.animation == walkAnims[0])
			setHeadVariation(CharacterActor.HeadVariationType.RANDOM_FORWARD)
		super.positionAtStart()
	}

	/**
	 * For "sleigh/idle", headAnims[1] and "head" get a random delay of 7 to 14 and other head
	 * animations get 1; other scene animations keep HomeScene's delay.
	 */
	override fun getRandomDelay(headAnim: String): Float {
		if (this.animation == walkAnims[0]) {
			if (headAnim == AnimationNames.headAnims[1] || headAnim == "head")
				return RandomUtils.randomInRange(FloatRange(7f, 14f))
			else
				return 1f
		} else return super.getRandomDelay(headAnim)
	}

	companion object {
		private const val STATE_ACTION = 2000
	}
}
