package app.grandma

import app.actor.LandscapeSpineActor
import rs.lib.mp.spine.SpineTrackEntry
import scene.landscape.CharacterActor
import scene.landscape.ClimateRegionTracker.Region
import xg.AnimNames

/**
 * Base for the grandma scripts; the body sizes and speeds set in init apply to every subclass
 * before its own init runs.
 */
sealed class GrandmaBaseActor(id: String, private val controller: GrandmaActor?, spine: LandscapeSpineActor, state: Int) : CharacterActor(id, spine, state) {
    init {
        setWalkMode(1)
        setWalkSpeed(50.0f)
        setRunSpeed(2.2f)
        setTurnSpeed(5.0f)
        setBodyHeight(54.687496f)
        setShoulderHeight(42.187496f)
        setHandOffset(20.312498f)
        setHeadVariation(CharacterActor.HeadVariation.NONE)
    }

    companion object

    /**
     * Action ids below 1000 belong to the shared character states; higher ids are only stored as
     * mode and timer here, so subclasses must add any behaviour for them.
     */
    override fun __setState(action: Int, timer: Int) {
        if (action < 1000) {
            super.__setState(action, timer)
        } else {
            setModeProperty(action)
            setTimerProperty(timer)
        }
    }

    override fun getHomeInAnimation(index: Int): Pair<String, String> {
        // The index argument is ignored, so the first home-in animation is always used.
        val anim = AnimNames.homeInAnims[0]
        return Pair(anim, "grandma/open_home_in")
    }

    override fun getHomeOutAnimation(res: Boolean): Pair<String, String> {
        // A true flag picks the second home-out animation, which is the one given zero blend and
        // an event listener below.
        val anim = AnimNames.homeOutAnims[if (res) 1 else 0]
        return Pair(anim, "grandma/open_home_out")
    }

    // plays the home-in animation in sync with the house track
    override fun enterHome(backward: Boolean) {
        setDirection(1)
        stopWalking()
        // Relies on a default index for getHomeInAnimation, which ignores it anyway.
        val transition = getHomeInAnimation()
        setHomeTrackSpeed(1.0f)
        val entry = playAnimation(0, transition.first, false, backward)
        val homeEntry = landscapeModel.getHome().playTrack(transition.second, getAnimSpeed())
        // Only pairs where both tracks started are synced; if either is null the character and
        // house animations run unsynchronised.
        if (entry != null && homeEntry != null) {
            getSyncedTracks().add(Pair(entry, homeEntry))
        }
        // Queues the house idle loop after the transition track is started.
        landscapeModel.getHome().playTrack("idle", 1.0f, true)
    }

    protected override fun reset() {
        super.reset()
    }

    protected override fun positionAtStart() {
        val climateTracker = getLandscape().getClimateTracker()
        val region = climateTracker.getRegion()
        // The skin must be set before super.positionAtStart so the first frame shows the region's
        // skin.
        if (region == Region.WEST) {
            spine.skeleton.setSkin("american")
        } else {
            spine.skeleton.setSkin("russian")
        }
        super.positionAtStart()
    }

    protected override fun getBlendDuration(anim1: String, anim2: String): Float {
        // Carrying home-out animations cut instantly into the next one; every other pair uses the
        // inherited blend.
        if (anim1 != AnimNames.homeOutAnims[1] && anim1 != "tracks/hand/home_out/hand_carry_right" && anim1 != "tracks/hand/home_out/hand_carry_left") {
            return super.getBlendDuration(anim1, anim2)
        }
        return 0.0f
    }

    protected override fun getFlipAnimName(animName: String, isLoopForward: Boolean): String? {
        return if (AnimNames.homeOutAnims.contains(animName)) {
            // Home-out animations flip to the neutral rotation only when looping forward;
            // otherwise no flip animation is used.
            if (isLoopForward) "rotation/0" else null
        } else {
            super.getFlipAnimName(animName, isLoopForward)
        }
    }

    protected override fun playAnimation(trackIndex: Int, animName: String, isLoopForward: Boolean, isLoopBackward: Boolean, isLoopPingPong: Boolean, mixDuration: Float): SpineTrackEntry? {
        val t = super.playAnimation(trackIndex, animName, isLoopForward, isLoopBackward, isLoopPingPong, mixDuration)
        // Only the carrying home-out on track 0 listens for events, because its direction change
        // is driven by the animation's own events.
        if (trackIndex == 0 && animName == AnimNames.homeOutAnims[1]) {
            if (t != null) {
                t.setListener { _, index, _, name -> onAnimationEvent(index, name) }
            }
        }
        return t
    }

    private fun onAnimationEvent(index: Int, animName: String) {
        // Event 2 always changes direction; event 5 does so only when its name is "flip".
        if (index == 2) {
            super.onChangeDirection2(false)
        } else if (index == 5) {
            if (animName == "flip") {
                super.onChangeDirection2(false)
            }
        }
    }

    protected override fun update2(dt1: Long) {
        super.update2(dt1)
    }
}
