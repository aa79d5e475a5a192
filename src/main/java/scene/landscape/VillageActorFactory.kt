/*
 * Builds the village's Spine actors (animals, grandma, grandpa, tractor) and loads and places the
 * scenery skeletons kept in the scene's grandpa.zip: the door, snowman, stump, tree, tree overlay
 * and well. Each create method sets up a LandscapeSpineActor with its archive, atlas, skeleton,
 * scale and first animation, and hooks its changeSignal to reapply season tints and reattach it to
 * the village container. Each load method returns a SpineLoadTask whose finish handler passes the
 * object to the caller only on success, never after cancellation. The callers then hand that
 * object to the matching place method, which wraps it in an actor, positions it from a path node
 * and adds it unless the village part is disposed.
 */
package scene.landscape

import app.actor.LandscapeSpineActor
import app.grandpa.SceneController
import app.grandpa.SpineTicker
import core.DebugFlags
import color.ColorUtils
import script.Chicken
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Box
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Shape
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TaskEvent
import geom.Point2
import landscape.LandscapeView

class VillageActorFactory(
    private val life: VillageLifePart,
) {
    /**
     * The skel argument picks the skeleton file, so "x" loads x.skel from the chicken archive and
     * atlas.
     */
    fun createChicken(skel: String): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "chicken"
        actor.zipName = "chicken"
        actor.atlasName = "chicken"
        actor.atlasNames = arrayOf(skel + ".skel")
        actor.animationName = "walk"
        actor.scale = 0.1f
        actor.isInteractive = false
        // changeSignal.add runs on every change, so the circle attachment takes the current season
        // tint each time, not only the first.
        actor.changeSignal.add {
            actor.spine.setAttachmentColor("circle", life.getSeasonTint())
        }
        // Only chickens get their script at creation; other creatures are driven elsewhere.
        val script = Chicken(actor)
        actor.runScript(script)
        return actor
    }

    fun createCow(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "cow"
        actor.zipName = "cow"
        actor.atlasName = "cow"
        actor.atlasNames = arrayOf("cow.skel")
        actor.animationName = "walk/default"
        // Scales are tuned per creature; cows and horses share 0.125, while the dog, cat, grandma,
        // pig and tractor each use their own value.
        actor.scale = 0.124999985f
        actor.worldZ = 10000f
        actor.changeSignal.add {
            actor.spine.setAttachmentColor("shadow", life.getSeasonTint())
        }
        return actor
    }

    fun createDog(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.animationName = "walk/default"
        actor.name = "dog"
        actor.zipName = "dog"
        actor.atlasName = "dog"
        actor.atlasNames = arrayOf("dog.skel")
        actor.scale = 0.09374999f
        actor.worldX = -54f
        actor.worldY = 0f
        actor.worldZ = 326f
        // Runs on each change: it retints the shadow slot, hides the dog and adds it to the
        // village container, so the dog stays hidden until something else shows it.
        actor.changeSignal.add {
            it.spine.setSlotColorTransform("Shadow", ColorUtils.createColorTransform(life.getSeasonTint()))
            it.isVisible = false
            life.getContainer().addChild(it)
        }
        return actor
    }

    fun createCat(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "cat"
        actor.zipName = "cat"
        actor.atlasName = "cat"
        actor.atlasNames = arrayOf("cat.skel")
        actor.animationName = "walk/default"
        actor.scale = 0.31249997f
        // The cat starts at the same world position as the dog, but it has no change handler, so
        // nothing tints it or adds it to a container here.
        actor.worldX = -54f
        actor.worldY = 0f
        actor.worldZ = 326f
        return actor
    }

    fun createGrandma(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "grandma"
        actor.zipName = "grandma"
        actor.atlasName = "grandma"
        actor.atlasNames = arrayOf("grandma.skel")
        actor.animationName = "walk/0"
        actor.scale = 0.78124994f
        // addOnce registers the flip event on home_out/default2 only once; adding it on every
        // change would stack duplicate events on the shared state data.
        actor.changeSignal.addOnce {
            actor.spine.stateData.addEvent("home_out/default2", 50, "flip")
        }
        actor.changeSignal.add {
            val spine = actor.spine
            spine.skeleton.setSkin("russian")
            spine.setAttachmentColor("shadow", life.getSeasonTint())
            // Removing the listener before adding it keeps exactly one tap handler, even though
            // this block runs on every change.
            actor.onTap.remove(life.getGrandmaSkinListener())
            actor.onTap.add(life.getGrandmaSkinListener())
            life.getContainer().addChild(actor)
            // The trace shape follows whether the scene is active; setTraceEnabled returns at once
            // when the trace already matches, so repeat calls do nothing.
            setTraceEnabled(actor, screen.isActive())
        }
        return actor
    }

    fun createGrandpa(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "grandpa"
        actor.zipName = "grandpa"
        actor.atlasName = "grandpa"
        // Grandpa loads two skeleton files, grandpa.skel and fisherman.skel, from one archive.
        actor.atlasNames = arrayOf("grandpa.skel", "fisherman.skel")
        actor.animationName = "walk/0"
        actor.scale = 0.78124994f
        // Sound events are registered once per actor; apple/shake_apple_tree gets four keys, at
        // 16, 39, 62 and 82.
        actor.changeSignal.addOnce {
            val stateData = actor.spine.stateData
            stateData.addEvent("woodcutter/choop_wood", 160, "snd")
            stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
            stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
            stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
            stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
            stateData.addEvent("apple/shake_apple_tree", 16, "snd")
            stateData.addEvent("apple/shake_apple_tree", 39, "snd")
            stateData.addEvent("apple/shake_apple_tree", 62, "snd")
            stateData.addEvent("apple/shake_apple_tree", 82, "snd")
            stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        }
        actor.changeSignal.add {
            val spine = actor.spine
            spine.skeleton.setSkin("holiday")
            // A brightness transform of 0 is applied to the hat, hat_1 and wite slots each time
            // the actor changes.
            spine.setSlotColorTransform("hat", ColorUtils.createBrightnessTransform(0f))
            spine.setSlotColorTransform("hat_1", ColorUtils.createBrightnessTransform(0f))
            spine.setSlotColorTransform("wite", ColorUtils.createBrightnessTransform(0f))
            spine.setAttachmentColor("fx_0003_glare_1", life.getSeasonTint())
            // The hit rectangle is recomputed after the skin changes, before the actor is
            // attached.
            actor.updateHitRect()
            life.getContainer().addChild(actor)
            setTraceEnabled(actor, screen.isActive())
        }
        return actor
    }

    fun createHorse(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "horse"
        actor.zipName = "horse"
        actor.atlasName = "horse"
        actor.atlasNames = arrayOf("horse.skel")
        actor.animationName = "walk/default"
        actor.scale = 0.124999985f
        actor.changeSignal.add {
            actor.spine.setAttachmentColor("shadow_horse", life.getSeasonTint())
        }
        return actor
    }

    fun createPig(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.name = "pig"
        actor.zipName = "pig"
        actor.atlasName = "pig"
        actor.atlasNames = arrayOf("pig.skel")
        actor.animationName = "walk_1"
        actor.scale = 0.78124994f
        actor.isVisible = false
        // On each change the pig is reset: tracks cleared, tracks set to empty animations with
        // zero mix, skeleton back to its setup pose, and the pig hidden but attached to the
        // container.
        actor.changeSignal.add {
            val spine = actor.spine
            spine.isPlaying = true
            spine.state.clearTracks()
            spine.state.setEmptyAnimations(0f)
            spine.skeleton.setToSetupPose()
            actor.isVisible = false
            life.getContainer().addChild(actor)
        }
        return actor
    }

    fun createTractor(): LandscapeSpineActor {
        val actor = LandscapeSpineActor(spineLoader)
        actor.animationName = "default"
        actor.name = "tractor"
        actor.zipName = "tractor"
        actor.atlasName = "tractor"
        actor.atlasNames = arrayOf("tractor.skel")
        actor.scale = 0.17187499f
        actor.changeSignal.add {
            it.spine.setAttachmentColor("shadow_tractor", life.getSeasonTint())
        }
        return actor
    }

    /**
     * The caller gets the task back and must run it; SkinSetListener applies the region skin
     * before onLoaded sees the door.
     */
    fun loadDoor(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(screen.renderer, grandpaZipPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.add(SkinSetListener(task, onLoaded))
        return task
    }

    fun bindActorEvents() {
        // The block runs once grandpa has loaded: it adds the tap listener and starts a
        // SceneController script on him.
        life.getGrandpa().load {
            it.onTap.add(life.getGrandpaSkinListener())
            it.runScript(SceneController(it))
            // Debug bar above grandpa with a mood indicator inside
            if (DebugFlags.moodIndicator) {
                val moodCircle = Box()
                moodCircle.width = 100f
                moodCircle.height = 5f
                moodCircle.x = -50f
                // The bar sits above the hit rectangle by 1.3 times its top: a top of 200 gives y
                // = -260, and with no hit rectangle y is 0.
                moodCircle.y = (life.getGrandpa().hitRect?.top ?: 0f) * -1.3f
                moodCircle.color = ColorUtils.toRgb(0f, 0f, 0f)
                it.addChild(moodCircle)
                // The named indicator is a white child at the bar's origin with the bar's size, so
                // at first it covers the black bar fully.
                val point = Box()
                point.name = "mood_indicator"
                point.width = moodCircle.width
                point.height = moodCircle.height
                point.x = 0f
                point.y = 0f
                point.color = ColorUtils.toRgb(1f, 1f, 1f)
                moodCircle.addChild(point)
            }
        }
    }

    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(screen.renderer, grandpaZipPath, "grandpa", arrayOf("snowman.skel"))
        // A cancelled task returns before the success check, so onLoaded is never called for it; a
        // failed task is skipped silently too.
        task.onFinishCallbackFun = setOnFinishCallbackFun@{ e ->
            if (task.isCancelled) return@setOnFinishCallbackFun
            if (task.isSuccess()) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(screen.renderer, grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))
        task.onFinishCallbackFun = setOnFinishCallbackFun@{ e ->
            if (task.isCancelled) return@setOnFinishCallbackFun
            if (task.isSuccess()) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(screen.renderer, grandpaZipPath, "grandpa", arrayOf("tree.skel"))
        task.onFinishCallbackFun = setOnFinishCallbackFun@{ e ->
            if (task.isCancelled) return@setOnFinishCallbackFun
            if (task.isSuccess()) {
                // Success with a null object throws here instead of passing null on.
                val spine = requireNotNull(task.obj)
                val stateData = spine.stateData
                // Sound keys for the tree clips; the mega and mega2 clips each get six keys at
                // their own offsets.
                stateData.addEvent("kick_apple_tree", 57, "snd")
                stateData.addEvent("shake_apple_tree", 63, "snd")
                stateData.addEvent("shake_apple_tree_mega", 70, "snd")
                stateData.addEvent("shake_apple_tree_mega", 80, "snd")
                stateData.addEvent("shake_apple_tree_mega", 90, "snd")
                stateData.addEvent("shake_apple_tree_mega", 100, "snd")
                stateData.addEvent("shake_apple_tree_mega", 112, "snd")
                stateData.addEvent("shake_apple_tree_mega", 117, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 69, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 79, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 89, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 99, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 111, "snd")
                stateData.addEvent("shake_apple_tree_mega2", 116, "snd")
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        // Same pattern as loadTree but loads tree_add.skel and registers no events.
        val task = SpineLoadTask(
            screen.renderer,
            grandpaZipPath,
            "grandpa",
            arrayOf("tree_add.skel")
        )
        task.onFinishCallbackFun = setOnFinishCallbackFun@{ e ->
            if (task.isCancelled) return@setOnFinishCallbackFun
            if (task.isSuccess()) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(screen.renderer, grandpaZipPath, "grandpa", arrayOf("well.skel"))
        task.onFinishCallbackFun = setOnFinishCallbackFun@{ e ->
            if (task.isCancelled) return@setOnFinishCallbackFun
            if (task.isSuccess()) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Reapplies the current season tint to the actor's shadow attachment; it touches actor.spine,
     * so the actor must already be loaded.
     */
    fun setShadowColor(actor: LandscapeSpineActor) {
        actor.spine.setAttachmentColor("shadow", life.getSeasonTint())
    }

    /**
     * Both cart shadow attachments take the same season tint.
     */
    fun setCartShadows(actor: LandscapeSpineActor) {
        val spine = actor.spine
        spine.setAttachmentColor("shadow_cart", life.getSeasonTint())
        spine.setAttachmentColor("shadow_cart2", life.getSeasonTint())
    }

    fun placeDoor(doorObj: SpineObject) {
        // A zero default mix makes the door's animations switch with no blending.
        doorObj.defaultMix = 0f
        val actor = LandscapeSpineActor(spineLoader, doorObj)
        actor.name = "door_spn"
        actor.animationName = "idle"
        actor.zOrderUpdateEnabled = true
        val scale = 1.046875f
        actor.scale = scale
        actor.worldX = -3f
        actor.worldY = -15f
        // The door sits just in front of the far edge: a landscape width of 1000 gives worldZ 996.
        val z = LandscapeScene.getLandscapeWidth() - 4f
        actor.worldZ = z
        actor.updateHitRect()
        // Only touch-down events reset the house spine, through onTouchEvent.
        actor.onMotion.add { onTouchEvent(it) }
        // The door actor becomes the house spine's root, and it is still assigned when the village
        // part is disposed.
        life.houseSpine.root = actor
        getContainer()?.addChild(actor)
    }

    fun placeSnowman(obj: SpineObject?) {
        // A null object returns early, so failed loads place no snowman.
        if (obj == null) return
        val right = life.paths.getNode(9).position
        // The snowman stands 125 units left of path node 9 and 1 unit deeper: a node at (300, 50)
        // gives worldX 175 and worldZ 51.
        val pos = right.add(Point2(-124.99999f, 0f))
        val actor = LandscapeSpineActor(spineLoader, obj)
        actor.name = "snowman_spn"
        actor.animationName = "idle"
        actor.zOrderUpdateEnabled = true
        val scale = 0.78124994f
        actor.scale = scale
        actor.worldX = pos.x
        actor.worldY = 0f
        val z = pos.y + 1f
        actor.worldZ = z
        actor.updateHitRect()
        getContainer()?.addChild(actor)
        // Shown only when the current season id is "winter"; the snowman is still added and
        // ticking in other seasons.
        actor.isVisible = screen.getContext().weather.day.getSeasonId() == "winter"
        obj.defaultMix = 0f
        obj.isPlaying = true
        // The object is registered with SpineTicker and then played, unlike the tree overlay,
        // which only sets isPlaying.
        SpineTicker.register(obj)
        SpineTicker.play(obj)
    }

    fun placeStump(stumpObj: SpineObject) {
        val season = screen.getContext().weather.day.getSeasonId()
        // The season id doubles as the skin name, so each season needs a matching skin in the
        // skeleton.
        stumpObj.skeleton.setSkin(season)
        stumpObj.state.setAnimation(0, "animation", true)
        val point = life.paths.getNode(35).position
        val actor = LandscapeSpineActor(spineLoader, stumpObj)
        actor.animationName = "animation"
        actor.name = "stump_spn"
        actor.zOrderUpdateEnabled = true
        val scale = 0.78124994f
        actor.scale = scale
        actor.worldX = point.x
        actor.worldY = 0f
        // The stump and the well sit 2 units deeper than their nodes (35 and 33), while the tree
        // and snowman use 1.
        val z = point.y + 2f
        actor.worldZ = z
        actor.updateHitRect()
        getContainer()?.addChild(actor)
    }

    fun placeTree(treeObj: SpineObject) {
        // The tree and its overlay share path node 8 and the same depth, node y + 1.
        val l = life.paths.getNode(8).position
        val actor = LandscapeSpineActor(spineLoader, treeObj)
        actor.name = "tree_spn"
        actor.animationName = "idle"
        actor.zOrderUpdateEnabled = true
        val scale = 0.78124994f
        actor.scale = scale
        actor.worldX = l.x
        actor.worldY = 0f
        val z = l.y + 1f
        actor.worldZ = z
        actor.updateHitRect()
        getContainer()?.addChild(actor)
        val season = screen.getContext().weather.day.getSeasonId()
        treeObj.defaultMix = 0.25f
        treeObj.isPlaying = true
        // Played as an actor too: ordering the village by depth adds the tree to its container
        // again, which plays the skeleton only as the actor plays (the apple tree scene waits for
        // its clips).
        actor.setPlay(true)
        treeObj.skeleton.setSkin(season)
        treeObj.setAttachmentColor("tree_shadow", life.getSeasonTint())
        treeObj.state.setAnimation(0, "idle", true)
        // Track 1 runs the storm clip at alpha 0, so only the idle on track 0 shows until that
        // track's alpha is raised.
        treeObj.state.setAnimation(1, "idle_storm", true).setAlpha(0f)
    }

    fun placeTreeAdd(spineObject: SpineObject) {
        val l = life.paths.getNode(8).position
        val actor = LandscapeSpineActor(spineLoader, spineObject)
        actor.name = "tree_add_spn"
        actor.animationName = "storm_leaf"
        actor.zOrderUpdateEnabled = true
        val scale = 0.78124994f
        actor.scale = scale
        actor.worldX = l.x
        actor.worldY = 0f
        val z = l.y + 1f
        actor.worldZ = z
        actor.updateHitRect()
        getContainer()?.addChild(actor)
        val seasonId = screen.getContext().weather.day.getSeasonId()
        // The overlay is visible in autumn and winter only; culling is off for it.
        actor.isVisible = listOf("autumn", "winter").contains(seasonId)
        spineObject.defaultMix = 0f
        spineObject.isPlaying = true
        spineObject.setUseCulling(false)
    }

    fun placeWell(wellObj: SpineObject) {
        val season = screen.getContext().weather.day.getSeasonId()
        wellObj.skeleton.setSkin(season)
        val slotColors = floatArrayOf(
            1f,
            1f,
            1f,
            1f,
            0f,
            0f,
            0f,
            0f
        )
        // The eight floats are passed straight to the well slot's color transform.
        wellObj.setSlotColorTransform("well", slotColors)
        val point = life.paths.getNode(33).position
        val actor = LandscapeSpineActor(spineLoader, wellObj)
        actor.name = "well_spn"
        actor.animationName = "animation"
        actor.zOrderUpdateEnabled = true
        val scale = 0.78124994f
        actor.scale = scale
        actor.worldX = point.x
        actor.worldY = 0f
        val z = point.y + 2f
        actor.worldZ = z
        actor.updateHitRect()
        getContainer()?.addChild(actor)
    }

    private fun onTouchEvent(e: TouchEvent) {
        if (e.isDown) {
            life.houseSpine.reset()
        }
    }

    private fun getContainer(): Container? {
        // After disposal this returns null, so the place methods skip adding while
        // setTraceEnabled's checkNotNull throws.
        return if (life.disposed) null else life.getContainer()
    }

    private val grandpaZipPath: String
        get() = screen.dirPath + "/grandpa.zip"

    private val screen: LandscapeScene
        get() = life.landscape as LandscapeScene

    /**
     * Every actor built here loads its files through the scene's view.
     */
    private val spineLoader: LandscapeView
        get() = screen.getView()

    // Picks the door skin by the climate region before handing the object over
    private inner class SkinSetListener(
        private val task: SpineLoadTask,
        private val onLoaded: (SpineObject?) -> Unit
    ) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // Same order as the other loaders: cancellation first, then success, with a null
            // object on success throwing.
            if (task.isCancelled) return
            if (task.isSuccess()) {
                val spine = checkNotNull(task.obj)
                val skin =
                    if (screen.regionTracker.getRegion() == ClimateRegionTracker.Region.WEST) "american" else "russian"
                spine.skeleton.setSkin(skin)
                onLoaded(spine)
            }
        }
    }

    // Adds or removes the trace shape that follows the actor
    private fun setTraceEnabled(actor: LandscapeSpineActor, enabled: Boolean) {
        val container = checkNotNull(getContainer())
        // The actor's skin field holds the trace shape, so a non-null skin means a trace exists.
        val hasTrace = actor.skin != null
        if (hasTrace == enabled) return
        if (enabled) {
            val trace = Shape()
            val color = ColorUtils.toRgb(0f, 1f, 0.2f)
            trace.color = color
            trace.alpha = 1f
            trace.lineWidth = 2f
            // The trace is named after the actor, so grandpa's becomes "grandpa_trace".
            trace.name = actor.name + "_trace"
            container.addChild(trace)
            // The shape is added to the village container, not to the actor, and the actor keeps a
            // reference to it.
            actor.skin = trace
        } else {
            // The disable branch removes the shape from the container and clears actor.skin, so
            // a later call with enabled = true adds a trace again.
            val trace = checkNotNull(actor.skin)
            container.removeChild(trace)
            actor.skin = null
        }
    }

    companion object
}
