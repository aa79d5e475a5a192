/*
 * Plays one mini scene chosen by the constructor's stage, which selects state STATE_ACTION plus
 * stage and, through the same offset, an entry of animations. positionAtStart hides the actor at
 * node 2 and queues either an in-place scene alone or a walk out along a found path, the action,
 * and the walk back. startState places the actor and starts the animation. update2 watches track
 * 0, ends in-place scenes by hiding the actor again, feeds chickens once per feed run and drives
 * the candle lighting.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import color.ColorMath
import color.ColorUtils
import core.DebugFlags
import core.Logger
import mathutil.MathHelper
import geom.Point2
import geom.Transform
import geom.Vector4
import render.applyLight

internal class SingleActionScene(controller: SceneController, actor: LandscapeSpineActor, private val stage: Int, id: Int = 0) : HomeScene("grandpa_single_action", controller, actor, id) {

	private val animations = arrayOf("mini_scene/shake_ones_fist", "feed_chicken", "schaman", "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")

	/**
	 * Set on each entry to STATE_FEED and cleared after the feed call in update2, so each feed run
	 * feeds only once.
	 */
	private var armed = true

	init {
		setPriority(1)
	}

	override fun startState(newState: Int, newTimer: Int) {
		if (DebugFlags.isDebug && isLogEnabled)
			Logger.info("===" + actor.name + ".setState(" + getStateName(newState) + ", " + newTimer + ")")
		if (newState < STATE_ACTION) {
			super.startState(newState, newTimer)
			return
		}
		setModeProperty(newState)
		setTimerProperty(newTimer)
		when (newState) {
			// In-place scenes sit at node 2 shifted by -65 on x and +2 on z with y at -7, face
			// direction 2 and become visible again after positionAtStart set alpha to 0.
			STATE_ACTION, STATE_GUN, STATE_PEEP_OUT, STATE_PEEP_OUT_CANDLE -> {
				val startPos = pathProvider.getNode(2).position
				actor.setWorldX(startPos.values[0] - 65f)
				actor.worldY = -7f
				actor.setWorldZ(startPos.values[1] + 2f)
				setDirection(2)
				updateDirection()
				spine.setAlpha(1f)
				flipMode[0] = ""
				// animations is indexed by state minus STATE_ACTION, so STATE_GUN (2003) plays
				// index 3, "mini_scene/go_out_with_a_gun".
				playAnimation(0, animations[newState - STATE_ACTION], false)
				val text = when(newState) {
					STATE_GUN -> "go out with a gun"
					STATE_PEEP_OUT -> "peep_out"
					STATE_PEEP_OUT_CANDLE -> "peep_out_candle"
					else -> "shake one's fist"
				}
				landscapeModel.animationPlayer.play(text, timeScale)
				landscapeModel.animationPlayer.play("idle", timeScale, true)
				// stop the horizontal movement
				val speed = velocity
				val zero = Point2(0f)
				speed.values[0] = zero.values[0]
				speed.values[2] = zero.values[1]
			}
			STATE_FEED -> {
				armed = true
				playAnimation(0, animations[newState - STATE_ACTION], false)
			}
			STATE_SCHAMAN -> playAnimation(0, animations[newState - STATE_ACTION], false)
		}
	}

	override fun getBlendDuration(fromAnim: String, toAnim: String): Float {
		// Blend time is 0 into the in-place animations (indices 0, 3, 4 and 5), which startState
		// plays right after moving the actor.
		if (toAnim == animations[0] || toAnim == animations[3] || toAnim == animations[4] || toAnim == animations[5])
			return 0f
		return super.getBlendDuration(fromAnim, toAnim)
	}

	override fun mapRotationAnim(walkAnim: String, hasParanja: Boolean): String? {
		for (anim in animations) {
			if (walkAnim == anim)
				return "rotation/0"
		}
		return super.mapRotationAnim(walkAnim, hasParanja)
	}

	override fun registerActions() {
	}

	override fun getStateName(state: Int): String {
		return when (state) {
			STATE_ACTION -> "FIST"
			STATE_FEED -> "FEED_CHICKEN"
			STATE_GUN -> "GUN"
			STATE_PEEP_OUT -> "PEEP OUT"
			STATE_PEEP_OUT_CANDLE -> "PEEP OUT CANDLE"
			else -> super.getStateName(state)
		}
	}

	override fun positionAtStart() {
		val startPos = pathProvider.getNode(2).position
		actor.setWorldX(startPos.values[0])
		actor.setWorldZ(startPos.values[1] + 2f)
		spine.setAlpha(0f)
		// Walk targets; one is drawn at random unless the state is STATE_FEED, which always goes
		// to node 20.
		val variations = listOf(9, 0, 1, 3)
		val anim = STATE_ACTION + stage
		addCommand(1001, 0)
		addCommand(1002, 0)
		if (listOf(STATE_ACTION, STATE_GUN, STATE_PEEP_OUT, STATE_PEEP_OUT_CANDLE).contains(anim))
			addCommand(anim, 0)
		else {
			// walk to the target node, perform the action there and walk back the same way
			var x = variations.random()
			if (anim == STATE_FEED)
				x = 20
			val path = pathProvider.findPath(currentNode, x)
			addCommand(18)
			addCommand(501)
			// The walk out skips path[0], and the return runs from path[size - 2] down to 0; for
			// the path [2, 5, 9] the moves are 5, 9, action, 5, 2.
			for (i in 1 until path.size)
				addCommand(1, path[i])
			addCommand(anim)
			// Feeding is queued twice, and startState rearms armed for each run.
			if (anim == STATE_FEED)
				addCommand(anim)
			for (i in path.size - 2 downTo 0)
				addCommand(1, path[i])
			addCommand(18)
			addCommand(500, 0)
		}
		addCommand(5, 0)
		super.positionAtStart()
	}

	override fun update2(delta: Long) {
		super.update2(delta)
		val seconds = delta * 0.001f
		when (currentState) {
			STATE_ACTION, STATE_GUN, STATE_PEEP_OUT -> {
				val trackEntry = trackEntries[0]
				// When track 0 is empty or finished, the actor goes back to node 2 with y at 0, is
				// hidden, and startState(3) passes to a base state below STATE_ACTION.
				if (trackEntry == null || trackEntry.isComplete) {
					val startPos = pathProvider.getNode(2).position
					actor.setWorldX(startPos.values[0])
					actor.setWorldY(0f)
					actor.setWorldZ(startPos.values[1])
					spine.setAlpha(0f)
					startState(3)
				}
			}
			STATE_FEED -> {
				val trackEntry = trackEntries[0]
				// Feeds 25 once the track passes 15% of its duration, for example 0.5 s into a 3 s
				// track (ratio 0.167).
				if (armed) if (trackEntry != null && trackEntry.getTrackTime() / trackEntry.getTrackDuration() > 0.15f) {
					landscapeModel.chickens.feed(25)
					armed = false
				}
				simpleStateUpdate(0, seconds)
			}
			STATE_SCHAMAN -> simpleStateUpdate(0, seconds)
			STATE_PEEP_OUT_CANDLE -> {
				val trackEntry = trackEntries[0]
				if (trackEntry == null) {
					startState(3)
					return
				}
				if (trackEntry.isComplete) {
					val startPos = pathProvider.getNode(2).position
					actor.setWorldX(startPos.values[0])
					actor.setWorldY(0f)
					actor.setWorldZ(startPos.values[1])
					spine.setAlpha(0f)
					// Unlike the other in-place scenes, the candle scene also resets its color
					// transform here.
					resetColorTransform()
					startState(3)
					return
				}

				// candle light fades in and out with the animation and flickers
				val progress = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
				var alphaShiftBrightness: Float
				// Fade edges lie at 0.118 and 0.895 of track progress, and the product is scaled
				// by a flicker driven by elapsedTime.
				alphaShiftBrightness = MathHelper.smoothStep(0f, 0.11818182f, progress) * MathHelper.smoothStep(1f, 0.8954545f, progress)
				val alphaFlicker = ColorMath.flicker(elapsedTime, 30f, 0.25f)

				val alphaBrightness = alphaShiftBrightness * alphaFlicker
				val lightColorTransform = Vector4(1f, 0.6f, 0.1f, alphaBrightness)
				val lightLevel = ColorMath.lightLevel(getLandscapeContext().light)
				val lastColorTransform = spine.requestColorTransform()
				// The copy is taken before applyLight is called, and is blended with the tinted
				// transform by lightLevel.
				val lastColorMatrix = ColorUtils.copy(lastColorTransform)
				context.environment.applyLight(lastColorTransform, actor.getDistanceMeters(), "light")
				val lightAlpha = lightColorTransform.values[3]
				// The body tint is the orange light at half strength scaled by alpha; at alpha 1
				// it is (0.5, 0.3, 0.05).
				val halfLight = Transform(lightColorTransform.values[0] * lightAlpha * 0.5f, lightColorTransform.values[1] * lightAlpha * 0.5f, lightColorTransform.values[2] * lightAlpha * 0.5f)
				spine.setColorTransform(ColorUtils.interpolate(ColorUtils.tint(lastColorTransform, Vector4(halfLight, 1f)), lastColorMatrix, lightLevel))
				spine.applyColorTransform()
				// Candle and flame slots get a flat 1.75 tint at the light alpha; the glare gets
				// the light color times 1.75, (1.75, 1.05, 0.175), at 60% of that alpha.
				spine.setSlotColorTransform("candle", ColorUtils.tint(lastColorTransform, Vector4(Transform(1.75f), lightColorTransform.values[3])), true)
				spine.setSlotColorTransform("flame", ColorUtils.tint(lastColorTransform, Vector4(Transform(1.75f), lightColorTransform.values[3])), true)
				val glare = Transform(lightColorTransform.values[0] * 1.75f, lightColorTransform.values[1] * 1.75f, lightColorTransform.values[2] * 1.75f)
				spine.setSlotColorTransform("fx_0003_glare_2", ColorUtils.tint(lastColorTransform, Vector4(glare, lightColorTransform.values[3] * 0.6f)), true)
			}
		}
	}

	companion object {
		private const val STATE_ACTION = 2000
		private const val STATE_FEED = 2001
		private const val STATE_SCHAMAN = 2002
		private const val STATE_GUN = 2003
		private const val STATE_PEEP_OUT = 2004
		private const val STATE_PEEP_OUT_CANDLE = 2005
	}
}
