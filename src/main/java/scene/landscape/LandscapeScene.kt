/*
 * Assembles the village landscape. doInit starts cloud loading and region tracking, then builds a
 * LandscapeView whose season-switched group holds the scenery parts. Fence, house, garland, tree
 * and pond pieces are children of the VillageLifePart rather than of the season group. The
 * foreground goes straight onto the view's root part, and the sound controller is built last from
 * the wind model created inside the group. Play changes reach wind and sound, layout sets camera
 * parameters from the view scale, preload chains a UI atlas load, and doDispose releases wind,
 * sound, clouds and the region tracker before the base dispose.
 */
package scene.landscape

import balloons.BalloonsPart
import core.FloatRange
import effects.EffectPart
import garland.GarlandPart
import house.House
import landscape.Landscape
import landscape.LandscapeView
import parts.BirdsPart
import parts.ForegroundPart
import parts.GroundPart
import parts.GroupPart
import parts.SpritePart
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.WaitTask
import sound.SoundController
import tree.NewYearTreePart
import view.CameraParams
import water.WaterPart
import wind.WindModel

class LandscapeScene : Landscape() {
    private var initialized = false
    private var active = false
    /**
     * Started in doInit and disposed in doDispose; getClouds hands out its list.
     */
    private val cloudLoader = CloudLoader(this)
    val regionTracker = ClimateRegionTracker(this)
    /**
     * Assigned only during doInit, so doInfoChange and prepareShot must not run before
     * initialization.
     */
    lateinit var life: VillageLifePart
    /**
     * Created inside the season group and read by SoundController, doPlayChange and doDispose, all
     * of which assume doInit has run.
     */
    private lateinit var windModel: WindModel
    private var balloons: BalloonsPart? = null
    private lateinit var soundController: SoundController
    private lateinit var foreground: ForegroundPart

    lateinit var house: House

    /**
     * Cloud loading and region tracking start before any part is built.
     */
    override fun doInit() {
        cloudLoader.start()
        regionTracker.start()

        LandscapeView(this).let { o ->
            o.setHorizonRange(15f, 2f)
            // The focal ratio 25/12 is about 2.083.
            o.setFocalRatio(25f / 12f)
            o.setDensity(1f)
            o.setMaxDistance(1200f)
            setView(o)

            // The season label lets nested apply blocks add their part to this group through
            // this@season, because plain this inside them is the child part.
            GroupPart().apply season@{
                setFilter(null)
                setSwitchKey("season")
                o.rootPart.add(this)

                // windModel has to be set here, since SoundController at the end of doInit reads
                // it.
                WindModel().also { windModel ->
                    windModel.setContext(this@LandscapeScene.getContext())
                    windModel.setPlay(this@LandscapeScene.isPlay())
                    this@LandscapeScene.windModel = windModel
                }

                HillsLayer().apply {
                    setDistance(2000f)
                    this@season.add(this)
                }

                SpritePart("firs", 800f).apply {
                    setFogDistance(1200f)
                    this@season.add(this)
                }

                VillageLifePart(this@LandscapeScene, "life").apply {
                    this@LandscapeScene.life = this
                    setLive(true)
                    setFogDistance(1200f)
                    this@season.add(this)
                }

                BalloonsPart("balloons", "ground").apply {
                    // Altitude grows with the view scale, so scale 2 gives a ceiling of 1344.
                    setMaxAltitude(o.getScale() * 672)
                    setDistance(900f)
                    this@season.add(this)
                    balloons = this
                }

                BirdsPart(600f, "birds", "ground").apply {
                    birdName = "crow"
                    setFlightHeight(125f)
                    setDistance(850f)
                    this@season.add(this)
                }

                PondWaterPart().apply {
                    setFogDistance(1200f)
                    setFreezeSeason(WaterPart.Season.WINTER)
                    this@season.add(this)
                }

                GroundPart("ground", 300f, 1200f).apply {
                    hasSnow = true
                    setFogDistance(1200f)
                    this@season.add(this)
                }
                SpritePart("road", 300f).apply {
                    isStatic = true
                    setFogDistance(1200f)
                    this@season.add(this)
                }
                SpritePart("ground_front", 300f).apply {
                    isStatic = true
                    setFogDistance(1200f)
                    this@season.add(this)
                }

                // From here on, parts go into life, not into the season group, so the
                // VillageLifePart block above must already have assigned life.
                SpritePart("fence", 770f).apply {
                    this@LandscapeScene.life.add(this)
                }
                // width is 460, which gives house 460, tree 500, well rocks 390, pond bottom 400
                // and pond top 465.
                val width = getLandscapeWidth()
                House(width).apply {
                    posX = 384.75f
                    posY = 595.85f
                    this@LandscapeScene.life.add(this)
                    this@LandscapeScene.house = this
                }
                SpritePart("house_ground_cover", width).let {
                    this@LandscapeScene.life.add(it)
                }

                GarlandPart("garland_mc").apply {
                    setDistance(width)
                    this@LandscapeScene.life.add(this)
                }
                NewYearTreePart(width + 40f, "newyearTree", "pond_top").apply {
                    posX = 600f
                    posY = 684f
                    intensity = 1f
                    this@LandscapeScene.life.add(this)
                }

                SpritePart("well_rocks", width - 70f).apply {
                    this@LandscapeScene.life.add(this)
                }
                SpritePart("pond_bottom", width - 60f).let {
                    it.setUnderWater(true)
                    this@LandscapeScene.life.add(it)
                }
                SpritePart("pond_top", width + 5f).let {
                    this@LandscapeScene.life.add(it)
                }
                // Attached to the view root rather than the season group, and kept in a field so
                // prepareShot can shift it.
                ForegroundPart("foreground").apply {
                    setSizeFactor(0.9f)
                    setGap(30f)
                    setMinHeight(220f)
                    setMaxHeight(600f)
                    texturePath = "landscape/foreground/burdocks2"
                    setFogDistance(2000f)
                    setFilter(null)
                    o.rootPart.add(this)
                    this@LandscapeScene.foreground = this
                }
                EffectPart().apply {
                    yRange = FloatRange(500f, 628f)
                    distanceRange = FloatRange(1200f, 2000f)
                    this@season.add(this)
                }
            }

            // Runs after the season block has finished, so windModel is already assigned.
            SoundController(getContext(), windModel).let {
                it.setPlay(isPlay())
                it.start()
                soundController = it
            }
        }
    }

    /**
     * Each lateinit field released here is set in doInit, so disposing an uninitialized scene
     * would throw.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        cloudLoader.dispose()
        regionTracker.dispose()
        super.doDispose()
    }

    override fun getClouds() = cloudLoader.getList()

    fun isInitialized() = initialized

    fun isActive() = active

    /**
     * Play state is forwarded only to wind and sound; the other parts are not told here.
     */
    override fun doPlayChange(isPlay: Boolean) {
        windModel.setPlay(isPlay)
        soundController.setPlay(isPlay)
    }

    override fun doStart() {
        super.doStart()
    }

    /**
     * With view scale 2, the camera shift is -220 and the view width is 1480, centred on half the
     * view's width.
     */
    override fun doLayout() {
        super.doLayout()
        val sceneView = getView()
        CameraParams().let { props ->
            val cloudShiftLeft = -110f * getView().getScale()
            val centerX = getView().getWidth() / 2f
            val viewWidth = 740 * getView().getScale()
            props.setShiftX(cloudShiftLeft)
            props.setCenterX(centerX)
            props.setViewWidth(viewWidth)
            props.setNearDistance(270f)
            props.setFarDistance(300f)
            sceneView.setCameraParams(props)
        }
    }

    override fun doInfoChange() {
        life.onInfoChange()
    }

    /**
     * With no UI atlas task in the context, nothing is added. Otherwise a WaitTask waits for it,
     * and only if that task succeeds is a TextureAtlasLoadTask for dirPath + "/ui" added to the
     * same parent and registered as the scene's UI atlas task.
     */
    override fun doPreload(parent: CompositeTask) {
        val tx = getContext().getUiAtlasTask()
        tx?.let {
            val landscape = this@LandscapeScene
            WaitTask(it).apply {
                onFinishCallbackFun = setOnFinishCallbackFun@{
                    if (!tx.isSuccess()) return@setOnFinishCallbackFun
                    TextureAtlasLoadTask(landscape.renderer, landscape.dirPath + "/ui", 2).let {
                        parent.add(it)
                        landscape.setUiAtlasLoadTask(it)
                    }
                }
                parent.add(this)
            }
        }
    }

    /**
     * The HUD widget is hidden only when one exists, then the foreground is offset and village
     * life frozen before the callback runs synchronously.
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        getHud()?.getWidget()?.let {
            it.isVisible = false
        }
        foreground.setOffset(8f)
        life.freeze()
        callback.run()
    }

    companion object {
        /**
         * The one width shared by getLandscapeWidth and FLOOR_Z_POS.
         */
        private val landscapeWidth = 460f

        fun getLandscapeWidth() = landscapeWidth

        /** The depth of the house's floor, where the grandparents go in and out. */
        val FLOOR_Z_POS = landscapeWidth
    }
}
