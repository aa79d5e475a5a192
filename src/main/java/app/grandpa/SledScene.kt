/*
 * Runs a sled outing in which the actor pulls a sled along a fixed route while a second skeleton,
 * the village's shared spine actor, idles and waves. The constructor builds the route from seven
 * waypoints. positionAtStart queues the opening commands, picks one of two screen edges at random
 * and lays out the sled before the base places the actor. The walk's pace follows the mood level
 * through speedFactor, which getAnimationScale and getAnimDuration both return for the sled walk
 * clip.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import mood.Mood
import color.ColorUtils.createTransform as colorTransform
import geom.Point2
import rs.lib.mp.spine.SpineObject

class SledScene(
   controller: SceneController,
   actor: LandscapeSpineActor,
   private val mood: Mood,
   skinIndex: Int = 0
) : HomeScene("grandpa_pig_sledding", controller, actor, skinIndex) {

   private val walkAnims = arrayOf("sled/walk")
   private val frames = arrayOf(24, 22)

   init {
      directionMode = 1
      val routeBuilder = landscapeModel.routeBuilder
      val list = listOf(24, 5, 0, 23, 1, 21, 22)
      val route = routeBuilder.buildRoute(list)
      this.setRoute(route)
   }

   private val spineObject: SpineObject
      get() {
         return landscapeModel.spineActor.spine
      }

   /**
    * When the command queue runs empty, command 5 is queued in place of the base's startFading way
    * out.
    */
   override fun applyDefaults() {
      setParam(5)
   }

   override fun reset() {
      super.reset()
      // The base reset hides the second skeleton and drops the umbrella, and then the pig is
      // attached to the sled.
      attachActor("pig", "sled")
   }

   override fun positionAtStart() {
      setParam(1001);
      setParam(1002);
      val start = random.nextInt(2);
      // Start 0 snaps the depth onto the route, puts the actor at screen x 0, moves it 35 further
      // left and faces it in direction 2. Start 1 does the same at the landscape's width, moving
      // it 35 right and facing direction 1.
      when (start) {
         0 -> {
            val g = Point2(0f, 0f);
            for (i in 0 until 5) {
               val p = Point2(actor.worldX, actor.worldZ);
               val route = pathFinder.snapToRoute(p);
               actor.worldZ = route.values[1]
               val local = view.globalToLocal(g);
               actor.screenX = local.values[0]
            }

            actor.worldX = actor.worldX - 35
            this.setDirectionIndex(2);
            this.setParam(12, 100);
            this.setParam(15, frames[1])
         }

         1 -> {
            var rw = context.settings.view.landscapeWidth.toFloat()
            val g = Point2(rw, 0f)
            for (i in 0 until 5) {
               val p = Point2(actor.worldX, actor.worldZ);
               val route = pathFinder.snapToRoute(p);
               actor.worldZ = route.values[1];
               val local = view.globalToLocal(g);
               actor.screenX = local.values[0];
            }
            actor.worldX = actor.worldX + 35;
            this.setDirectionIndex(1);
            this.setParam(12, -100);
            this.setParam(15, frames[0]);
         }

         else -> throw Exception("Unknown start type: $start")
      }

      setSledLayout("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")

      spine.setSlotColorTransform("wite", colorTransform(1f));

      super.positionAtStart();
      spine.useCulling = false
   }

   override fun getDefaultAnim(deltaSec: Float, fast: Boolean): String {
      return walkAnims[0]
   }

   override fun getAnimationScale(): Float {
      val track = spine.state.getCurrent(0)
      if (track == null) {
         return 0f
      }
      val anim = track.animationName ?: return 0f
      if (anim == walkAnims[0]) {
         // Only the sled walk is scaled by mood; any other clip keeps the base's speed.
         return baseScale * speedFactor
      } else return super.getAnimationScale()
   }

   /**
    * With the time scale of 1.3 from HomeScene, mood level 2 gives (1 + 0.5) / 1.3, about 1.15.
    */
   private val speedFactor get() = (1 + 0.25f * mood.level) / getTimeScale()

   protected override fun getAnimDuration(track: Int, name: String): Float {
      return when {
         name in walkAnims -> speedFactor
         else -> super.getAnimDuration(track, name)
      }
   }

   override fun initActor() {
      super.initActor()
      var actor = landscapeModel.spineActor
      actor.load { _ ->
         if (landscapeModel.isDisposed) return@load
         landscapeModel.layer.addChild(actor)
         landscapeModel.spineActor.visible = true

         spineObject.playing = true

         val repeat = 3;
         // The first idle replaces what is on track 0 and the later ones are appended, so three
         // idles, then one wave, then a looping idle play in turn.
         for (i in 0 until repeat) {
            spineObject.setAnimation(0, "sled/idle", false, i > 0);
         }
         spineObject.setAnimation(0, "sled/wave", false, true);
         spineObject.setAnimation(0, "sled/idle", true, true);
      }
   }

   companion object
}
