package app.grandpa

import app.actor.LandscapeSpineActor
import app.grandma.GrandmaActor
import app.grandma.GrandmaBench
import app.grandma.GrandmaCoffee
import events.EventBus
import sound.LoopSound
import geom.Point2
import geom.Transform
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import rs.lib.mp.event.EventListener
import scene.landscape.VillageLifePart
import scene.landscape.VillagePaths
import scene.landscape.WalkerActor
import scene.landscape.WalkerActor.ApproachData
import scene.landscape.Waypoint
import animations.AnimationNames
import core.StateUtil
import geom.Vector3
import kotlin.random.Random
import landscape.Landscape
import stage.Day
import stage.SceneWeather
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.landscape.CharacterActor
import scene.landscape.LandscapeScene
import scene.landscape.RouteFactory
import scene.landscape.Path
import render.getLight

abstract class HomeScene(
   id: String,
   val controller: SceneController,
   actor: LandscapeSpineActor,
   skinIndex: Int
) : CharacterActor(id, actor, skinIndex) {

   private val actor3 = landscapeModel.spineActor

   private var variant: Int = 0

   private val timeScale2 = 1.3f

   init {
      setStopDistance(50f)
      setMoveSpeed(2.2f)
      setAccel(5f)
      setTurnSpeed(54.687496f)
      setRunSpeedZ(42.187496f)
      setOffset(20.312498f)
      setExitMargin(0.6f)
   }

   override fun getHomeInAnimation(variant: Int): Pair<String, String> {
      if (!this.hasAnyHandEnabled()) {
         // Clip 0 is only used when the skeleton contains it; otherwise the walk fallback below
         // applies.
         if (variant == 1 && this.spine.state.hasAnimation(AnimationNames.animNames[0])) {
            return Pair(AnimationNames.animNames[0], "open_home_in_scene")
         } else if (variant == 2 && this.spine.state.hasAnimation(AnimationNames.animNames[5])) {
            return Pair(AnimationNames.animNames[5], "open_scene_pig2")
         }
      }
      // Prefer clip 1 when present, else clip 2.
      val walk = if (spine.state.hasAnimation(AnimationNames.animNames[1])) AnimationNames.animNames[1] else AnimationNames.animNames[2]
      return Pair(walk, "open_home_in")

   }

   override fun getHomeOutAnimation(breaking: Boolean): Pair<String, String> {
      var anim: String
      when (variant) {
         1 -> anim = AnimationNames.stateNames[0]
         2 -> anim = AnimationNames.stateNames[1]
         else -> anim = AnimationNames.stateNames[2]
      }
      // A missing mood clip falls back to "home_out", which also selects the plain house clip
      // below.
      if (!spine.state.hasAnimation(anim)) {
         anim = "home_out"
      }
      var homeAnim = "open_home_out"
      if (anim == AnimationNames.stateNames[0]) homeAnim = "open_home_out_happy"
      else if (anim == AnimationNames.stateNames[1]) homeAnim = "open_home_out_sad"
      // A house model without the mood clip uses "open_home_out".
      if (!landscapeModel.spineModel.hasAnimation(homeAnim)) homeAnim = "open_home_out"

      return Pair(anim, homeAnim)
   }

   override fun startState(state: Int, track: Int) {
      // Ids below 1000 go to the base class, but 500, 501 and 502 are also below 1000, so their
      // branches below are never reached through this method.
      if (state < 1000) {
         super.startState(state, track)
         return
      }

      // Mode and timer are stored and traces cleared before the switch, because each branch reads
      // currentState rather than the parameter.
      setModeProperty(state)
      setTimerProperty(track)
      traceList.clear()
      when (currentState) {
         // skin default
         1002 -> {
            val skinName = controller.getSkinName()
            spine.skeleton.skin = skinName
            // The setup pose is reapplied after every skin swap so attachments from the previous
            // skin do not persist.
            spine.skeleton.setToSetupPose()
            // A skin whose name contains "winter" gets the tinted color transform; every other
            // default skin is untinted.
            val sad = skinName.contains("winter")
            applyTint(sad)
            super.startState(3, 0)
         }

         // skin naked
         1003 -> {
            val skins = listOf("naked_flowers", "naked_gray", "naked_strip")
            spine.skeleton.skin = skins.random()
            spine.skeleton.setToSetupPose()
            applyTint(false)
            super.startState(3, 0)
         }

         // skin sport
         1004 -> {
            spine.skeleton.skin = "sport"
            spine.skeleton.setToSetupPose()
            applyTint(true)
            super.startState(3, 0)
         }

         1005 -> {
            spine.skeleton.skin = "sport2"
            spine.skeleton.setToSetupPose()
            applyTint(true)
            super.startState(3, 0)
         }

         // skeleton man
         1001 -> {
            // The flip mode is cleared before the skeleton is replaced so no turn is mapped from a
            // clip of the old skeleton.
            trackAnimations[0] = ""
            spine.setSkeleton("grandpa.skel");
            initFlags();
            super.startState(3, 0);
         }

         // home out
         501 -> {
            setDirectionIndex(2)
            this.walkAnimSetup();
            val point = pathFinder.node(2).point
            actor.worldX = point.values[0]
            actor.worldY = 0f
            actor.worldZ = LandscapeScene.FLOOR_Z_POS - 3f
            spine.alpha = 1f
            val transition = getHomeOutAnimation(currentCmd == 1);
            val anim = transition.first;
            playAnimation(0, anim, false, false);
            val model = landscapeModel.spineModel;
            model.play(transition.second, getTimeScale());
            model.play("idle", getTimeScale(), true)
         }

         // home in
         500 -> {
            if (getDirectionIndex() != 1) {
               setDirectionIndex(1)
               stopMovement()
               // When the character faces the wrong way it turns first, and the home-in begins
               // only after the turn completes.
               playTurn(true, "walk/0") {
                  walkAnimSetup()
                  startHomeIn()
               }
            } else {
               startHomeIn()
            }
         }

         // turn
         502 -> {
            // Track 1 turns to direction 2; any other track value turns to direction 1.
            val dir = if (track == 1) 2 else 1
            if (getDirectionIndex() != dir) {
               setDirectionIndex(dir)
               val anim = mapRotationAnim(trackAnimations[0], true)
               // With no rotation clip for the current flip mode the character turns instantly and
               // goes straight to state 3.
               if (anim != null) {
                  val trEntry = playAnimation(0, anim, false)
                  if (trEntry != null) {
                     trEntry.runOnComplete {
                        this.walkAnimSetup()
                        val tr = this.playAnimation(0, this.trackAnimations[0], false, false, true)
                        if (tr != null) tr.mixDuration = 0f

                        if (tr != null) {
                           tr.runOnComplete {
                              // The change to state 3 is posted to the context change signal
                              // instead of being started inside the completion callback.
                              this.landscape.threadController.runLater {
                                 this.startState(3, 0)
                              }
                           }
                        }
                     }
                  }
                  // Returning here skips the immediate state 3 below; the chained callbacks start
                  // it once the turn and walk clips finish.
                  return
               }
               walkAnimSetup()
            }
            super.startState(3, 0)
         }

         // stretch
         1009 -> {
            this.spine.alpha = 1f
            this.playAnimation(0, "stretch", false)
         }

         // umbrella open
         1010 -> {
            this.spine.alpha = 1f
            this.playUmbrellaAnim()
            this.playAnimation(0, "umbrella/start_left", false)
         }

         // umbrella close
         1011 -> {
            this.spine.alpha = 1f
            this.clearItem("umbrella")
            this.playAnimation(0, "umbrella/end_left", false)
         }

         // the scene's own states
         else -> super.startState(state, track)
      }
   }

   fun startHomeIn(immediate: Boolean = false) {
      setDirectionIndex(1)
      walkAnimSetup()
      // A raised hand forces variant 0, the plain walk-in, since both special clips need free
      // hands.
      val variant = if (hasAnyHandEnabled()) 0 else getWalkVariant();
      val trans = getHomeInAnimation(variant);
      // blendLimit is the track time, in seconds, for which update2 keeps pulling the actor toward
      // the node and fading the tint.
      blendLimit = when(variant) {
         1 -> 3f
         // 286 frames at 30 fps
         2 -> 286 / 30f
         else -> 1f
      }
      val trEntry = this.playAnimation(0, trans.first, false, immediate);
      val soundE = landscapeModel.spineModel.play(trans.second, getTimeScale());
      // The character and house clips are paired in traceList only when both started.
      if (trEntry != null && soundE != null) {
         traceList.add(Pair(trEntry, soundE))
      }
      // Variant 2 also plays the helper actor at the character position, one unit in front of the
      // house in depth.
      if (variant == 2) {

         actor3.visible = true
         actor3.direction = 2
         actor3.worldX = this.actor.worldX
         actor3.worldY = this.actor.worldY
         actor3.worldZ = checkNotNull(landscapeModel.spineModel.root).worldZ + 1f
         spineObject.playing = true

         val n = random.nextInt(3, 6)
         // 120 frames at 30 fps, in milliseconds
         this.playSoundDelayed(120 * 1000L / 30L, "pig${n}.ogg")

         val list = listOf("scene/open_door", "scene/open_door2")
         val animName = list.random()
         // The helper is hidden again when its door clip ends.
         val track = spineObject.setAnimation(0, animName, false, true)
         track.timeScale = getTimeScale()
         track.runOnComplete {
            actor3.visible = false
         }
         if (trEntry != null) {
            traceList.add(Pair(trEntry, track))
         }
         // A zero-length update applies the first frame at once, so the helper does not show a
         // stale pose for one frame.
         spineObject.update(0f)

      }
      landscapeModel.spineModel.play("idle", 1f, true)
   }

   protected fun playUmbrellaAnim() {
      playItemAnimation("umbrella", "animation", 1f)
   }

   override fun mapRotationAnim(walkAnim: String, toSide: Boolean): String? {
      when (walkAnim) {
         "walk/0", "walk/45", "run/run",
         "umbrella/start_left", "umbrella/end_left",
         "joy/joy_jump",
         "stretch"
            -> {
            return if (toSide) "rotation/0" else null
         }
      }
      if (walkAnim in AnimationNames.stateNames) {
         return if (toSide) "rotation/0" else null
      }
      if (walkAnim == "walk/from_45") {
         return if (!toSide) "rotation/from_45" else null
      }

      return super.mapRotationAnim(walkAnim, toSide)
   }

   protected override fun getBlendDuration(cur: String, next: String): Float {
      return when (next) {
         "umbrella/end_left" -> 0f
         else -> super.getBlendDuration(cur, next)
      }
   }

   override fun reset() {
      super.reset()
      this.actor3.visible = false
      this.clearItem("umbrella")

   }

   override fun getTimeScale(): Float {
      return timeScale2
   }

   override fun update2(deltaSec: Long) {
      super.update2(deltaSec)
      // deltaSec is in milliseconds; 16 gives dt 0.016.
      val dt = deltaSec / 1000f


      when (currentState) {
         // home in
         500 -> {
            var tt = 0f
            val tr = tracks[0]
            // With no clip on track 0 the home-in cannot be followed, so the helper actor is
            // hidden and the character drops to state 3.
            if (tr == null) {
               actor3.visible = false
               startState(3)
               return
            }

            val a = tr.animationName
            // The current clip is matched against every name in AnimationNames.animNames plus the
            // default home-in clip; any other clip leaves tt at 0, so the character snaps fully
            // toward the node and stays untinted.
            if ((AnimationNames.animNames + getHomeInAnimation().first).contains(a)) {
               tt = tr.trackTime
            }
            // Track time, up to 1, is the interpolation factor, so each frame moves the
            // actor tt of the remaining distance; at tt 0.5 it closes half the gap. The tint is
            // scaled by 1 - tt clamped to 0..1, fading to black by tt 1.
            if (tt <= blendLimit) {
               tt = Math.min(tt, 1f)
               val p = pathFinder.node(2).point
               actor.worldX += tt * (p.values[0] - actor.worldX)
               actor.worldZ += tt * (p.values[1] - actor.worldZ)
               var v = 1 - tt
               v = Math.min(Math.max(v, 0f), 1f);
               setTint(Vector3(v, v, v))
            } else {
               actor.worldZ = LandscapeScene.FLOOR_Z_POS - 3
            }

            if (tr.isComplete) {
               actor3.visible = false
               startState(3)
            }
         }

         // stretch, umbrella close
         1009, 1011 -> {
            stopAndSetState(0, dt)
         }

         // umbrella open
         1010 -> {
            stopAndSetState(0, dt) {
               // Once the open clip ends, the umbrella item continues on its own track.
               startAnimation(0, 0, "umbrella", null, 0f, 0.93f)
            }
         }

         else -> {}
      }
   }

   override fun initActor() {
      super.initActor()
      actor3.load { _ ->
      }
   }


   protected override fun getAnimDuration(track: Int, name: String): Float {
      return when (name) {
         "walk/start" -> 0.75f
         else -> super.getAnimDuration(track, name)
      }
   }

   override fun getRouteTrack(
      cur: String,
      next: String
   ): Array<String>? {
      var result: Array<String>? = null
      if (cur == "swimming/get_out_of_water") {
         if (next == "walk/0") {
            result = arrayOf("walk/start")
         }
      } else if (cur in AnimationNames.stateNames) {
         if (next == "walk/0") {
            result = arrayOf("walk/start")
         }
      } else {
         result = super.getRouteTrack(cur, next)
      }
      return result
   }

   override fun getStateName(id: Int): String {
      return when (id) {
         500 -> "HOME_IN"
         501 -> "HOME_OUT"
         502 -> "TURN"
         1001 -> "SKEL_MAN"
         1002 -> "SKIN_DEFAULT"
         1003 -> "SKIN_NAKED"
         1004 -> "SKIN_SPORT"
         1009 -> "STRETCH"
         1010 -> "UMBRELLA_OPEN"
         1011 -> "UMBRELLA_CLOSE"
         else -> super.getStateName(id)
      }
   }

   protected open fun getWalkVariant(): Int {
      return random.nextInt(3)
   }

   fun setVariant(variant: Int) {
     this.variant = variant
   }

   private fun applyTint(sad: Boolean) {
      val skinNames = AnimationNames.skinNames

      // Sad sets the fourth transform entry to 1; otherwise it is 0, with all offsets 0.
      val alpha = if (sad) 1f else 0f;
      val tr = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f);

      for (i in skinNames.indices) {
         spine.setSlotColorTransform(skinNames[i], tr);
      }
   }

   private val spineObject: SpineObject
      get() {
         return actor3.spine
      }

   // The names the scenes call the base's members by.

   private var tint = Vector3(1f, 1f, 1f)
   private val delayedSounds = ArrayList<Pair<Float, String>>()

   @JvmName("setWalkSpeedValue") fun setStopDistance(value: Float) { walkSpeed = value }
   fun setMoveSpeed(value: Float) { runSpeedFactor = value }
   @JvmName("setInertiaValue") fun setAccel(value: Float) { inertiaDelay = value }
   @JvmName("setTurnSpeedValue") fun setTurnSpeed(value: Float) { turnSpeed = value }
   /** His shoulder height, as grandma's init sets hers: not a pace, he runs into the depth at his run's pace. */
   @JvmName("setRunSpeedZValue") fun setRunSpeedZ(value: Float) { shoulderHeight = value }
   var shoulderHeight = 0f
   fun setOffset(value: Float) { anchorY = value }
   fun setModeProperty(state: Int) { currentState = state }
   fun setTimerProperty(arg: Int) { currentCmd = arg }
   val pathFinder get() = pathProvider
   val tracks get() = trackEntries
   fun getDirectionIndex(): Int = direction
   fun stopMovement() = resetPosition()
   fun playTurn(loop: Boolean, name: String, callback: () -> Unit) = playWithCallback(loop, name, callback)
   override fun onHomeIn(isInit: Boolean) = startHomeIn(isInit)
   val isDebugEnabled get() = isLogEnabled
   fun queueAction(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun addCmd(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun queueState(state: Int, arg: Int = 0) = addCommand(state, arg)

   /** How the scene was set up: the values its init gives, which it may read later. */
   var investigateChances = 0
   /** A set program ([setSettingFlag]): the scene ends once the commands it queued are done. */
   var isFixed = false; set(value) { field = value; setSettingFlag(value) }
   var scenePriority = 0
   fun setPriority(value: Int) { scenePriority = value }

   // The start: the base places the actor by positionAtStart, which the scenes name in their ways.
   override fun positionAtStart() = setupScene()
   open fun setupScene() = onActivate()
   open fun onActivate() = onStart()
   open fun onStart() = initialize()
   open fun initialize() = init()
   open fun init() = super.positionAtStart()

   // The queue ran empty: the scene queues what comes next, under the name it gives that.
   override fun buildScript() = registerActions()
   open fun registerActions() = onFinish()
   open fun onFinish() = chooseAction()
   open fun chooseAction() = chooseNextAction()
   open fun chooseNextAction() = updateBehavior()
   open fun updateBehavior() = setupActions()
   open fun setupActions() = updateIdle()
   open fun updateIdle() { planBehavior(); chooseNextState() }
   open fun chooseNextState() = chooseIdleAnimation()
   open fun chooseIdleAnimation() = updateIdleBehaviour()
   open fun updateIdleBehaviour() = applyDefaults()

   // The scene's own tick, after the base's, under the name it gives it.
   open fun update(dt: Long) {}

   val character get() = actor
   val randomGen get() = random
   @get:JvmName("eventBusValue") val eventBus get() = landscapeView
   @JvmName("randomOf") fun getRandom() = random
   @JvmName("containerOf") fun getContainer() = container
   @JvmName("currentStateOf") fun getCurrentState() = currentState
   fun getSpots() = pathProvider
   fun getElapsedSeconds() = elapsedTime
   fun isLoggingEnabled() = isLogEnabled
   @JvmName("currentStateSet") fun setCurrentState(state: Int) { currentState = state }
   fun setStateParam(arg: Int) { currentCmd = arg }
   fun getStateParam() = currentCmd
   fun gotoState(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun setInteractive(value: Boolean) { actor.isInteractive = value }
   var spotIndex = 0
   val rootContainer get() = container
   val actorSpine get() = spine
   @set:JvmName("changeLockedSet") var changeLocked = false; set(value) { field = value; setChangeLocked(value) }

   /** Queues the walk from the waypoint [from] to [to], along the scene's route. */
   fun linkNodes(from: Int, to: Int) = switchIdle(from, to)

   /** Holds the item [name] in [hand]; an [item] actor, or a skeleton of the actor's files. */
   fun attachItem(id: Int, hand: Int, name: String, item: Actor2d?, scaleX: Float, scaleY: Float, offset: geom.Point2) =
      attachItemToHand(id, hand, name, item, scaleX, scaleY, offset)


   /** When the clip on [track] has played, the scene takes its next command. */
   fun updateAnimation(track: Int, dt: Float) = stopAndSetState(track, dt)

   /** Queues the walk along the route to [node]; the number of walks queued. */
   fun addRouteToNodeWithDefaults(node: Int): Int = addRouteToNode(node)

   /** Forgets the clips of the skeleton shown before, after another skeleton is shown. */
   fun initFlags() {
      trackAnimations.fill("")
      trackEntries.fill(null)
   }

   /** The colour the body is multiplied by. */
   fun getTint(): Vector3 = tint

   fun setTint(value: Vector3) {
      tint = value
      spine.setColorTransform(floatArrayOf(value.values[0], value.values[1], value.values[2], 1f, 0f, 0f, 0f, 0f))
      spine.applyColorTransform()
   }

   /** Holds the item [name] of the actor's files in [hand] ([id] 0 the first hand). */
   fun startAnimation(id: Int, hand: Int, name: String, item: Actor2d?, scaleX: Float, scaleY: Float) =
      attachItemToHand(id, hand, name, item, scaleX, scaleY)

   /** Loads the prop [name] of grandpa's files playing [animation], and holds it in the first hand. */
   fun playItemAnimation(name: String, animation: String, scale: Float) {
      loadSkeletonAtlas("grandpa", name, animation, scale) {
         if (isRunning) attachItemToHand(0, 0, name, it, scale, scale)
      }
   }

   /** Plays the sound [name] after [delayMs] milliseconds of the scene. */
   fun playSoundDelayed(delayMs: Long, name: String) {
      delayedSounds.add(Pair(elapsedTime + delayMs / 1000f, name))
   }

   override fun doTick(deltaMs: Long) {
      super.doTick(deltaMs)
      // A scene that ended in its tick gets no further update.
      if (isRunning) update(deltaMs)
      val due = delayedSounds.filter { it.first <= elapsedTime }
      delayedSounds.removeAll(due)
      due.forEach { playSound(it.second) }
   }

   companion object

   // Other names the scenes call the base's members by (the dog's fetch game, the artist, fishing,
   // mowing, digging, the apple tree), and their start flags and hooks.
   @JvmName("logEnabled") fun isLogEnabled() = isLogEnabled
   fun setCurrentStateArg(arg: Int) { currentCmd = arg }
   @JvmName("tracksValue") fun getTracks() = trackEntries
   fun getEventBus() = landscapeView
   fun getLandmarks() = pathProvider
   fun getSceneController() = controller
   fun simpleStateUpdate(track: Int, dt: Float, block: () -> Unit = {}) = stopAndSetState(track, dt, block)
   fun updateUntil(dt: Float, done: () -> Boolean) = updateWithSpeed(dt, done)
   @JvmName("spineOfScene") fun getSpineObject() = spine
   fun isBusy() = hasAnyHandEnabled()

   /** The prop [name] of grandpa's files playing [animation]; [onLoad] gets it once it has loaded. */
   fun createPropActor(name: String, animation: String, scale: Float, onLoad: (LandscapeSpineActor) -> Unit) =
      loadSkeletonAtlas("grandpa", name, animation, scale, onLoad)

   /** Where the bone [bone] of the skeleton is in the world: across and up. */
   fun getBonePosition(bone: String): Point2 = spine.getBonePosition(bone).let { Point2(actor.worldX + it.x, actor.worldY + it.y) }

   /** The width of the body's bounds in world units. */
   fun getBodyWidth(): Float = spine.bounds.width * actor.scale

   /** The start flags, the fourth argument of the scene: bit 1 starts it in place, bit 2 without waiting for a partner. */
   val flags get() = startMode
   fun isStartMode(flag: Int) = startMode and flag != 0
   fun hasFlag(flag: Int) = isStartMode(flag)
   fun getPlaceIndex() = startMode

   /** How the scene plays, as its init sets it. */
   var playMode = 0
   @JvmName("setStartModeValue") fun setStartMode(value: Int) { playMode = value }

   fun updateDirectionWithDefaults() = updateDirection()
   fun stopMotion() = resetPosition()
   fun playAnimationWithDefaults(track: Int, name: String, loop: Boolean = false, append: Boolean = false) = playAnimation(track, name, loop, append)
   fun stopAndPlay(state: Int, arg: Int = 0) = addCommand(state, arg)
   val motionType get() = moveModeName
   @set:JvmName("exitTimeValue") var exitTime = 1f
      set(value) { field = value; setExitTime(value) }
   @set:JvmName("exitMarginValue") var exitMargin = .1f
      set(value) { field = value; setExitMargin(value) }

   /** The length of the clip [name] on [track], in seconds. */
   open fun getAnimationDuration(track: Int, name: String) = getAnimDuration(track, name)

   @JvmName("spineValue") fun getSpine() = spine
   fun setScaleFactor(value: Float) { scale = value }
   fun flipMode() = trackAnimations
   fun setStateWithDefaults(state: Int, arg: Int = 0) = startState(state, arg)
   @JvmName("elapsedTimeValue") fun getElapsedTime() = elapsedTime
   val elapsed get() = elapsedTime
   fun queueCommand(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun getSoundHolder() = pathProvider
   fun simpleStateUpdateWithDefaults(track: Int, dt: Float) = stopAndSetState(track, dt)
   fun simpleStateUpdateWithCallback(track: Int, dt: Float, block: () -> Unit) = stopAndSetState(track, dt, block)
   @JvmName("trackEntriesValue") fun getTrackEntries() = trackEntries
   fun getLandscapeContext() = landscapeView.context

   @set:JvmName("changeLockedValue") var isChangeLocked = false
      set(value) { field = value; setChangeLocked(value) }
   fun addAction(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun addActionWithDefaults(state: Int) = addCommand(state)
   val pos get() = posWS
   val actorPosition get() = posWS
   val locations get() = pathProvider
   fun setDirection(value: Int) { setDirectionIndex(value); updateDirection() }
   @JvmName("directionValue") fun getDirection() = direction
   fun setPlacement(value: Int) = setDirection(value)
   val randomizer get() = random
   fun setStartFlags(value: Int) { playMode = value }
   @get:JvmName("stateParamProperty") val stateParam get() = currentCmd
   fun recordState(state: Int) { currentState = state }
   fun recordStateParam(arg: Int) { currentCmd = arg }
   fun isOutfitLocked() = hasAnyHandEnabled()
   val trackAnimNames get() = trackAnimations
   val stepSize get() = speedBase
   open fun getStepDistance(): Float = currentSpeedFactor()
   open fun getStartAnimations(cur: String, next: String): Array<String>? = null

   fun attachItemToHand2(id: Int, hand: Int, name: String, item: Actor2d?, scaleX: Float, scaleY: Float, offset: Point2 = Point2(0f),
      startOffset: Point2 = Point2(0f), pivotX: Float = 0f, angle: Float = 0f) = attachItemToHand(id, hand, name, item, scaleX, scaleY, offset, startOffset, pivotX, angle)
   fun attachItemToHand2WithDefaults(id: Int, hand: Int, name: String, item: Actor2d?, scaleX: Float, scaleY: Float, offset: Point2) =
      attachItemToHand(id, hand, name, item, scaleX, scaleY, offset)

   private val props = ArrayList<LandscapeSpineActor>()

   /** Loads the prop [name] of grandpa's files playing [animation], hidden in grandpa's container until the scene shows it. */
   fun loadSkeletonWithDefaults(name: String, animation: String, scale: Float): LandscapeSpineActor =
      loadSkeletonAtlas("grandpa", name, animation, scale) {}.also {
         it.isVisible = false
         container.addChild(it)
         props.add(it)
      }

   @JvmName("controllerOf") fun getController() = controller
   fun setMode(value: Int) { playMode = value }
   fun removeCmdWithDefaults(state: Int) = addCommand(state)
   fun cancelCommands() = removeCmd()
   fun isBlocked() = hasAnyHandEnabled()
   @JvmName("landscapeViewValue") fun getLandscapeView() = landscapeView
   @JvmName("velocityValue") fun getVelocity() = velocity
   @JvmName("setVelocityValue") fun setVelocity(value: Transform) { velocity = value }
   @JvmName("waypointsValue") fun getWaypoints() = pathProvider

   /** The last sound a scene played, as it keeps it. */
   var soundPosition = ""
   fun playSoundWithDefaults(name: String): String { playSound(name); return name }

   /** A whole number from [from] to [until], less [until], as the scenes draw counts. */
   fun Random.nextRange(from: Int, until: Int) = nextInt(from, until)

   /** The weather of grandpa's village, as the scenes ask his controller for it. */
   fun SceneController.getEnvironment(): SceneWeather = actor.landscape.getContext().weather

   /** The day of the weather, whose season the scenes read. */
   fun SceneWeather.getSeasonContext(): Day = day

   // The end, under the name the scenes override.
   override fun doFinish() {
      super.doFinish()
      disposeScene()
      props.forEach { if (!it.isDisposed) it.dispose() }
      props.clear()
   }
   open fun disposeScene() {}

   /** Starts the scene's way out, fading its props, once its queue ran empty. */
   open fun startFading() {}
   // Other names the scenes call the base's members by, and the hooks they override.
   fun queue(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun queueCmd(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun rng(): Random = random
   @JvmName("currentCmdOf") fun getCurrentCmd(): Int = currentCmd
   @JvmName("posWSOf") fun getPosWS(): Point2 = posWS
   @JvmName("landscapeOf") fun getLandscape(): Landscape = landscape
   var dir: Int get() = direction; set(value) = setDirectionIndex(value)
   /** The pace of his walk, as a share of his usual one. */
   @JvmName("walkSpeedOf") fun getWalkSpeed(): Float = walkSpeedFactor
   @JvmName("setWalkSpeedOf") fun setWalkSpeed(value: Float) { walkSpeedFactor = value }
   @JvmName("speedOf") fun getSpeed(): Float = speedBase
   val time get() = elapsedTime
   fun runAnim(track: Int, name: String, loop: Boolean, append: Boolean = false, force: Boolean = false) = playAnimation(track, name, loop, append, force)
   fun setTimerProperty(arg: Long) = setTimerProperty(arg.toInt())
   fun getHomeTrack(): Float = getTimeScale()
   fun playSoundObj(sound: LoopSound) = playSound(sound.name)
   fun playSoundDelayed(delayMs: Long, sound: LoopSound) = playSoundDelayed(delayMs, sound.name)
   override fun currentSpeedFactor(): Float = getMoonwalkSpeedScale()
   open fun getMoonwalkSpeedScale(): Float = getCurrentSpeed()
   open fun getCurrentSpeed(): Float = getAnimationScale()
   override fun moveAnimName(clip: String): String { walkClip = clip; return getAnimationName(speedBase * speedS, true) }
   private var walkClip = ""
   open fun getAnimationName(speed: Float, fullWalk: Boolean): String = getDefaultAnim(speed, fullWalk)
   open fun planBehavior() {}
   /** A hook of the scenes' updates; none skips anything here. */
   protected open fun skipUpdate() {}

   /** Loads the prop [name] of grandpa's files, playing [animation], hidden in the scene's container and disposed with it. */
   fun loadSkeleton(name: String, animation: String, scale: Float): LandscapeSpineActor = loadSkeletonWithDefaults(name, animation, scale)

   /** Where the bone [bone] is, in the space of the physics shapes: x across, y down from the ground. */
   fun getPointPosition(bone: String): Point2 {
      val p = spine.getBonePosition(bone)
      return Point2(actor.worldX + StateUtil.directionSign(direction) * p.x, -actor.worldY + p.y)
   }
   // Other names the scenes call the base's members by, and the hooks they override.
   val state get() = currentState
   val eventHandler: EventBus get() = landscapeView
   val context get() = landscapeView
   var showCopClose = true
   var showCopCheckRangeLeft = 0f
   /** The length of the shadows: the landscape has no sun's height, so full by day and none at night. */
   val shadowLength get() = ShadowLength(if (landscapeView.weather.isDayTime()) 1.5f else 0f)
   fun removeStates(predicate: (Pair<Int, Int>) -> Boolean) = removeCmd(predicate)
   fun getCurrentSpot() = getLocationId()
   fun updateObjects(dt: Float) = separateNeighbors(dt)
   fun disposeSituationElement(name: String) = clearItem(name)
   fun createSituationElement(name: String, animation: String, scale: Float, onLoad: (LandscapeSpineActor) -> Unit) =
      loadSkeletonAtlas("grandpa", name, animation, scale, onLoad)
   fun addObject(id: Int, hand: Int, name: String, item: Actor2d?, sx: Float, sy: Float, offset: Point2, startOffset: Point2, pivotX: Float, angle: Float) =
      attachItemToHand(id, hand, name, item, sx, sy, offset, startOffset, pivotX, angle)
   protected fun EventBus.on(name: String, l: EventListener<EventBus.Event>) = addListener(name, l)
   protected fun EventBus.unlisten(l: EventListener<EventBus.Event>) = removeListener(l)
   protected fun VillagePaths.getSpotPosition(node: Int) = getNode(node).position
   protected fun Waypoint.getLocation() = position
   protected val Point2.coords get() = values
   var defaultAction = 0
      private set
   val isTraceEnabled get() = isLogEnabled
   @JvmName("defaultActionValue") fun setDefaultAction(value: Int) { defaultAction = value }
   fun random() = random
   fun playItemAnim(id: Int, hand: Int, name: String, item: Actor2d?, sx: Float, sy: Float, offset: Point2) =
      attachItemToHand(id, hand, name, item, sx, sy, offset)
   @JvmName("landscapeModelOf") fun getLandscapeModel() = landscapeModel
   protected fun Waypoint.getPosition() = position
   protected fun LandscapeView.getRoot() = root
   /** Lights [transform] as the landscape lights what is [distance] meters away. */
   protected fun Container.apply(transform: FloatArray, distance: Float, layer: String) =
      landscapeView.context.computeColorTransform(transform, distance)
   protected fun LandscapeActor.getDistanceMeters() = distanceMeters
   protected fun Actor2d.getName() = name
   protected fun LandscapeSpineActor.setVisible(value: Boolean) { isVisible = value }
   protected fun LandscapeSpineActor.setName(value: String) { name = value }
   protected fun LandscapeSpineActor.setZipName(value: String) { zipName = value }
   protected fun LandscapeSpineActor.setAtlasName(value: String) { atlasName = value }
   protected fun LandscapeSpineActor.setAtlasNames(value: Array<String>) { atlasNames = value }
   protected fun LandscapeSpineActor.setAnimationName(value: String) { animationName = value }
   protected fun LandscapeSpineActor.setScale(value: Float) { scale = value }
   protected val VillageLifePart.locked get() = disposed
   protected fun SpineTrackEntry.getTrackTime() = trackTime
   protected var SpineTrackEntry.alpha: Float
      get() = getAlpha()
      set(value) = setAlpha(value)

   /** A length that scenes read by [getValue]. */
   class ShadowLength(private val length: Float) {
      fun getValue() = length
   }
   @get:JvmName("occupiedObjectsValue") val occupiedObjects = ArrayList<Any?>()
   @set:JvmName("interruptibleValue") var isInterruptible = true
   fun setInterruptible(value: Boolean) { isInterruptible = value }
   fun setFlagBit(bit: Int) { startMode = startMode or bit }
   fun clearFlagBit(bit: Int) { startMode = startMode and bit.inv() }
   fun requestState(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun playAnimationWithDefaults(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop)
   fun simpleStateUpdate(track: Int, dt: Float) = stopAndSetState(track, dt)
   fun updateMotion(dt: Float) = separateNeighbors(dt)
   fun isTired() = hasAnyHandEnabled()
   fun getTimerProperty() = currentCmd
   fun getOccupiedObjects() = occupiedObjects
   fun getLocationId() = pathProvider.findNearest(posWS, (0 until pathProvider.size).toSet())
   fun attachHoldableItem(id: Int, hand: Int, name: String, item: Actor2d?, sx: Float, sy: Float, offset: Point2) =
      attachItemToHand(id, hand, name, item, sx, sy, offset)
   override fun canAttachItem(baseAnim: String) = isAllowedAnim(baseAnim)
   protected open fun isAllowedAnim(baseAnim: String) = super.canAttachItem(baseAnim)
   override fun onDirectionChanged(data: ApproachData) = onActorSpawned(data)
   protected open fun onActorSpawned(data: ApproachData) {}
   /** Called when the scene's props have loaded. */
   protected open fun onLoad() {}
   var layer = 0
      private set
   fun setLayer(value: Int) { layer = value }
   val routeModel get() = pathProvider
   @JvmName("traceEnabled") fun isTraceEnabled() = isLogEnabled
   fun postEvent(state: Int, arg: Int = 0) = addCommand(state, arg)
   fun clearTrack(state: Int, arg: Int = 0) = addCommand(state, arg)
   /** Queues the walk from the waypoint [from] on to [to]. */
   fun setSlot(from: Int, to: Int) = addCommand(1, to)
   fun setCmdState(state: Int) { currentState = state }
   fun removeTransitionsWhere(predicate: (Pair<Int, Int>) -> Boolean) = removeCmd(predicate)
   fun spawnItem(id: Int, hand: Int, name: String, item: Actor2d?, sx: Float, sy: Float, offset: Point2, startOffset: Point2, pivotAx: Float = 0f) =
      attachItemToHand(id, hand, name, item, sx, sy, offset, startOffset, pivotAx)
   /** A sound played once was panned as it started. */
   fun setSoundPosition(played: Unit) = played
   protected val LandscapeView.disposed get() = landscapeModel.disposed
   var canBeInterrupted = true
      private set
   fun setCanBeInterrupted(value: Boolean) { canBeInterrupted = value }
   @JvmName("targetActorOf") fun getTargetActor() = targetActor
   /** Plays the sound [name], over and over while [loop], panned by where the actor is. */
   fun playSound(name: String, loop: Boolean): LoopSound = LoopSound(name).also {
      setSoundPosition(it)
      it.start()
      if (!loop) it.stop()
   }
   /** Pans [sound] by where the actor is on the screen. */
   fun setSoundPosition(sound: LoopSound) = sound.setPan((actor.screenX / (landscapeView.getWidth() / 2)).coerceIn(-1f, 1f))
   protected fun EventBus.dispatchEvent(e: EventBus.Event) = dispatch(e)
   protected fun EventBus.removeListeners(l: EventListener<EventBus.Event>) = removeListener(l)
   protected val EventBus.Event.script get() = source
   protected fun VillageLifePart.getPlayerActor() = getGrandma()
   protected fun VillageLifePart.getLayout() = this
   protected fun VillageLifePart.depthOf(actor: Actor2d) = getSeatX(actor)
   protected fun VillagePaths.getCoords(p: Point2) = projectToGround(p)
   protected fun Waypoint.coords() = position
   /** Grandma is busy with the cow's things: on the bench or at her coffee. */
   protected fun GrandmaActor.isCowActionActive() = getState().let { it is GrandmaBench && it.currentState == 2000 || it is GrandmaCoffee && it.currentState == 2002 }
   protected operator fun WalkerActor.FlipMode.get(track: Int) = trackAnimations[track]
   protected operator fun Point2.minus(p: Point2) = sub(p)
   protected operator fun Point2.times(f: Float) = mul(f)
   protected fun Point2.scale(f: Float) = mul(f)
   protected fun Point2.coords() = values
   protected fun Waypoint.position() = position
   protected fun VillagePaths.getSpot(node: Int) = getNode(node)
   protected fun VillagePaths.getPosition(node: Int) = getNode(node).position
   protected fun Point2.getValues() = values
   protected fun Actor2d.setWorldX(value: Float) { worldX = value }
   protected fun Actor2d.setWorldZ(value: Float) { worldZ = value }
   protected fun EventBus.subscribe(name: String, l: EventListener<EventBus.Event>) = addListener(name, l)
   protected fun EventBus.unsubscribe(l: EventListener<EventBus.Event>) = removeListener(l)
   @get:JvmName("typeOf") protected val EventBus.Event.type get() = name
   protected fun EventBus.Event.getType() = name
   protected val VillageLifePart.isDisposed get() = disposed
   protected fun VillageLifePart.getBench() = paths.getNode(34)
   protected fun VillageLifePart.getSeatLocator() = this
   /** The x offset from the bench's middle [actor] sits at: grandma on the left, grandpa on the right. */
   protected fun VillageLifePart.getSeatX(actor: Actor2d) = if (actor == getGrandma()) -25 else 25
   protected fun VillageLifePart.getChickens() = ChickenFlock(this)
   protected val Transform.values get() = Components({ get(it) }, { i, v -> set(i, v) })
   protected fun Transform.values() = values

   /** The coordinates x, height and depth of a [Transform], by index. */
   protected class Components(private val get: (Int) -> Float, private val set: (Int, Float) -> Unit) {
      operator fun get(i: Int) = get.invoke(i)
      operator fun set(i: Int, value: Float) = set.invoke(i, value)
   }

   private fun Transform.get(i: Int) = when (i) { 0 -> x; 1 -> y; else -> z }
   private fun Transform.set(i: Int, v: Float) = when (i) { 0 -> x = v; 1 -> y = v; else -> z = v }

   // Other names the scenes call the base's members by (the single actions, the sled), and their hooks.
   protected fun SpineObject.setAlpha(value: Float) { alpha = value }
   protected var SpineObject.useCulling: Boolean get() = isCulling; set(value) = setUseCulling(value)
   protected operator fun WalkerActor.FlipMode.set(track: Int, name: String) { trackAnimations[track] = name }
   protected fun SpineTrackEntry.getTrackDuration() = trackDuration
   protected val VillageLifePart.animationPlayer get() = spineModel
   @get:JvmName("chickensOf") protected val VillageLifePart.chickens get() = getChickens()
   protected val VillageLifePart.routeBuilder get() = routeFactory()
   protected val VillageLifePart.layer get() = getContainer()
   protected fun RouteFactory.buildRoute(nodes: List<Int>) = createRoute(nodes)
   protected val LandscapeView.settings get() = this
   protected val LandscapeView.view get() = this
   protected val LandscapeView.landscapeWidth get() = getWidth()
   protected val LandscapeView.environment get() = context.getLight()
   val currentNode get() = getLocationId()
   val view get() = container
   val baseScale get() = speedBase * speedS
   fun setParam(state: Int, arg: Int = 0) = addCommand(state, arg)
   /** The point of the scene's route nearest to [p]. */
   protected fun VillagePaths.snapToRoute(p: Point2) = Path(route.map { getNode(it).position }).projectPoint(p)
   /** Holds the item [itemName], a skeleton of the actor's own files, in [slot], as a sled or cart is laid out. */
   fun setSledLayout(slot: String, bone: String, mass: Float, scale: Float, angle: Float, sx: Float, sy: Float,
      x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, itemName: String) =
      attachItemToSlot(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, itemName)
   /** What the scene queues when its queue ran empty and nothing else was chosen: its way out. */
   open fun applyDefaults() = startFading()
   /** The walk clip the scene walks by: the base's choice unless the scene names its own. */
   open fun getDefaultAnim(deltaSec: Float, fast: Boolean): String = walkClip
   /** The speed the body goes at with the clip on track 0, 0 with none. */
   open fun getAnimationScale(): Float = super.currentSpeedFactor()
   // Other names the scenes call the base's members by (the snowman), and the hooks they override.
   protected val core.DebugFlags.enabled get() = isDebug
   protected fun core.Logger.i(message: String) = info(message)
   @JvmName("transformValues") protected fun Transform.getValues() = values
   @set:JvmName("setIsUseCulling") @get:JvmName("getIsUseCulling") protected var SpineObject.isUseCulling: Boolean
      get() = isCulling
      set(value) = setUseCulling(value)
   /** The display objects drawn beside the actor, among which the scenes look for their props. */
   protected val SpineObject.children get() = container.children
   protected val rs.lib.mp.pixi.DisplayObject.nameHash get() = text.Format.hash(name ?: "")
   protected fun VillagePaths.getLocation(node: Int) = getNode(node)
   /** A waypoint places what is given relative to it by moving it to its position. */
   protected fun Waypoint.getMatrix() = position
   /** Keeps [obj] playing in the village after the scene that made it has ended. */
   protected fun VillageLifePart.retainSpineObject(obj: SpineObject?) {
      if (obj == null || SpineTicker.isRegistered(obj)) return
      SpineTicker.register(obj)
      SpineTicker.play(obj)
   }
   val villageLandscape get() = landscape
   protected fun Landscape.getLandscapeInfo() = checkNotNull(getInfo()) { "The landscape has no info" }
   protected fun rs.lib.mp.json.JsonUtil.setLong(map: MutableMap<String, kotlinx.serialization.json.JsonElement>, key: String, value: Long) = putLong(map, key, value)
   /** Loads the prop [name] of grandpa's files playing [animation], hidden beside the actor; it stays when the scene ends. */
   fun loadSpineActor(name: String, animation: String, scale: Float, onLoad: (LandscapeSpineActor) -> Unit): LandscapeSpineActor =
      loadSkeletonAtlas("grandpa", name, animation, scale, onLoad).also { it.isVisible = false; container.addChild(it) }

   // Other names the scenes call the base's members by (the skier), and the hooks they override.
   /** Caps the factor of his walk's pace. */
   fun setSpeedLimit(value: Float) { walkSpeedFactor = minOf(walkSpeedFactor, value) }
   protected val LandscapeView.graph get() = landscapeModel.routeFactory()
   protected fun RouteFactory.findRoute(nodes: Set<Int>) = findRoute(nodes.toList())
   /** The route that goes through the node [node]: the scene's own. */
   protected fun RouteFactory.findRoute(node: Int) = if (node in route) route else listOf(node)
   /** The node the scene's route starts at. */
   protected val LandscapeView.startNode get() = route.firstOrNull() ?: 0
   protected val LandscapeView.width get() = getWidth()
   protected val Container.landscape get() = this@HomeScene.landscape
   protected val Landscape.view get() = getView()
   fun getStage() = container
   /** The point of the scene's route nearest to [p]; [p] itself without a route. */
   protected fun VillagePaths.projectPoint(p: Point2) =
      if (route.isEmpty()) p else scene.landscape.Path(route.map { getNode(it).position }).projectPoint(p)
   /** The end of the route a walker who set off at the right makes for: its leftmost node. */
   protected val VillagePaths.rightLimit get() = route.minByOrNull { getNode(it).position.x } ?: 0
   /** The end of the route a walker who set off at the left makes for: its rightmost node. */
   protected val VillagePaths.leftLimit get() = route.maxByOrNull { getNode(it).position.x } ?: 0
   protected fun core.StateUtil.directionFactor(direction: Int) = directionSign(direction).toFloat()
   protected val Transform.v get() = values
   val isActive get() = isRunning
   /** Where the walker that steps itself stood at its last step. */
   var stepPos = Point2()
      private set
   fun setTargetPos(p: Point2) { stepPos = p }
   protected val EventBus.Event.target get() = source
}

/** The base of grandpa's scenes, under the name some of them give it. */
typealias BaseActorScene = HomeScene

/** The base speed of the scene's walk, as the scenes that have none of their own read it. */
val HomeScene.baseSpeed get() = speedBase

// The village, as grandpa's scenes reach it from their landscape.
private val Landscape.life: VillageLifePart
   get() = checkNotNull(VillageLifePart.find(getView())) { "No village life in the view" }

/** The yard's waypoints, from left to right. */
fun Landscape.getPrimaryPositions(): List<Int> = life.fieldNodes()

/** The pasture's waypoints, from left to right. */
fun Landscape.getSecondaryPositions(): List<Int> = life.pathNodes()
fun Landscape.getPositions(): RouteFactory = life.routeFactory()
fun Landscape.getPigActor(): LandscapeSpineActor = life.spineActor
fun Landscape.getContainer(): rs.lib.mp.pixi.Container = life.getContainer()

/** A number from [from] to [to], as the scenes draw delays. */
fun util.RandomUtils.range(from: Float, to: Float): Float = randomInRange(core.FloatRange(from, to))

/** The pace of his walk, as a share of his usual one. */
var HomeScene.speed: Float
   get() = walkSpeedFactor
   set(value) { walkSpeedFactor = value }

/** The factor the scene's paces are taken by. */
fun HomeScene.getSpeedScale(): Float = speedScale

/** True when [time] (seconds) falls in one of [frames], frames of 30 a second, both ends included. */
fun SpineTrackEntry.Companion.inTimeIntervals(time: Float, vararg frames: IntRange): Boolean =
   (time * 30f).let { f -> frames.any { f >= it.first && f <= it.last } }
