package scene.landscape

import animal.ScriptDogController
import app.actor.LandscapeSpineActor
import app.grandma.GrandmaActor
import rs.lib.mp.gl.actor.Actor2d
import app.pasture.HorseSpawner
import app.village.pasture.CowSpawner
import cat.actor.VillageWalkerBehavior
import geom.Point2
import landscape.Landscape
import landscape.LandscapePart
import landscape.LandscapeView
import rs.lib.mp.event.EventListener
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.gl.actor.ZOrderSorter
import sound.SoundPool
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs

/**
 * The life of the village: the waypoints, the road and the exits its walkers go by, the house door,
 * and the container its actors are drawn in, ordered by depth on each tick. In the village landscape
 * it makes the actors and props of the village and starts their controllers.
 */
class VillageLifePart(val landscape: Landscape, name: String) : LandscapePart(name) {
    /**
     * The indices of NODES are the waypoint numbers that the exits, the positions, ROAD_NODES and
     * the node lists all use.
     */
    val paths = VillagePaths(NODES.map { Point2(it.first, it.second) }, -800f, 800f, 380f, 760f)

    /** The road in front of the house. */
    val road = Path(listOf(Point2(-900f, 340f), Point2(900f, 340f)))

    /** The exits at the sides of the yard and of the pasture. */
    val nearExits = listOf(22, 24)
    /**
     * The near exits 22 and 24 lie at x 720 and -720 at depth 420; the far exits 32 and 36 lie at
     * the same x at depth 640.
     */
    val farExits = listOf(32, 36)

    /** Where the cows graze. */
    val positions = listOf(39, 15, 29, 30, 31, 37, 38)
    /**
     * One controller serves spineModel and getHome, so both play the same door.
     */
    val houseSpine = DoorController()

    /** The house's door, as the scenes play it. */
    val spineModel: DoorController
        get() = houseSpine

    /** The pig, which helps in grandpa's scenes. */
    lateinit var spineActor: LandscapeSpineActor
    private val routes = RouteFactory(this)
    private val sounds = SoundPool()
    private val actors = ArrayList<LandscapeSpineActor>()
    private var grandpa: LandscapeSpineActor? = null
    private var grandma: LandscapeSpineActor? = null

    /** The cow, which grandma milks. */
    lateinit var cowActor: LandscapeSpineActor
    /**
     * The shown code never resets this, so a detached part stays disposed.
     */
    var disposed = false
        private set
    private var frozen = false
    /**
     * Each tap moves to the next skin in the list, wrapping from the last back to the first.
     */
    private val grandpaSkins = SkinListener(listOf("holiday", "default"))
    private val grandmaSkins = SkinListener(listOf("russian", "american"))
    /**
     * Kept as one value so that doDetach removes the same listener that doAttach added.
     */
    private val tick: (Long) -> Unit = { ZOrderSorter.sortByZ(getContainer()) }

    /** The house door, as the scenes name it. */
    fun getHome(): DoorController = houseSpine

    /** The village's sounds, each loaded once. */
    fun getSoundPool(): SoundPool = sounds

    /** The waypoints of the yard, from left to right. */
    fun fieldNodes(): List<Int> = listOf(5, 0, 23, 1, 21)

    /** The waypoints of the pasture, from left to right. */
    fun pathNodes(): List<Int> = listOf(39, 15, 29, 30, 31, 37, 38, 43)

    fun routeFactory(): RouteFactory = routes

    /** Dresses grandpa in his next clothes when he is tapped. */
    fun getGrandpaSkinListener(): EventListener<LandscapeActor> = grandpaSkins

    fun getGrandmaSkinListener(): EventListener<LandscapeActor> = grandmaSkins

    /** The village's actor named [name], if it has one. */
    fun findActor(name: String): LandscapeSpineActor? = actors.find { it.name == name }

    /**
     * Throws until setGrandparents has given a grandpa.
     */
    fun getGrandpa(): LandscapeSpineActor = checkNotNull(grandpa) { "No grandpa" }

    fun getGrandma(): LandscapeSpineActor = checkNotNull(grandma) { "No grandma" }

    /** The x offset from the bench's middle (node 34) [actor] sits at: grandma on the left, grandpa on the right. */
    fun seatOffset(actor: Actor2d): Int = if (actor == grandma) -25 else 25

    fun setGrandparents(grandpa: LandscapeSpineActor?, grandma: LandscapeSpineActor?) {
        this.grandpa = grandpa
        this.grandma = grandma
    }

    /** The village's actors, each with the script it runs. */
    fun getActors(): List<LandscapeSpineActor> = actors

    /** Takes [actor] among the village's actors: it plays with the village and goes with it. */
    fun register(actor: LandscapeSpineActor) {
        // A duplicate is ignored, so no actor is played or disposed twice.
        if (actor in actors) return
        actors.add(actor)
        // A new actor takes the village's current play state, and a frozen village keeps it still.
        actor.setPlay(isPlay() && !frozen)
    }

    /**
     * The node by the road ahead of [pos], facing [direction], within [distance]; -1 when there is
     * none.
     */
    fun findRoadCrossing(pos: Point2, direction: Int, distance: Float): Int {
        // Direction 1 looks toward smaller x; the sign makes distance ahead positive either way.
        val sign = if (direction == 1) -1 else 1
        return ROAD_NODES.filter {
            val dx = (paths.getNode(it).position.x - pos.x) * sign
            // A node right at pos (dx 0) is excluded, and one exactly at distance is included. For
            // example, from x 50 facing 1, node 16 at x 0 is 50 ahead and node 17 at x 100 is
            // behind.
            dx > 0f && dx <= distance
        }.minByOrNull { abs(paths.getNode(it).position.x - pos.x) } ?: -1
    }

    /** The waypoint an animal leaving [spot] starts from: the one nearest to [actor]. */
    fun findSpot(actor: LandscapeSpineActor, spot: cat.behavior.SitSpot): Int =
        paths.findNearest(Point2(actor.worldX, actor.worldZ), fieldNodes().toSet() + spot.node)

    /** The way from the waypoint [start] out of the yard, by the nearest of the yard's exits. */
    fun findSpots(spot: cat.behavior.SitSpot, start: Int): List<Int> {
        val from = paths.getNode(start).position
        val exit = paths.findNearest(from, nearExits.toSet())
        // The route runs from start through the yard nodes and the exit, ordered by x, whichever
        // way the exit lies.
        return listOf(start) + paths.routeTo(routeFactory().createRoute(fieldNodes() + exit), from, exit)
    }

    /** The colour of shadows on the ground of the season. */
    fun getSeasonTint(): Int = when (landscape.getContext().weather.day.getSeasonId()) {
        "winter" -> 0x8C9AB4
        "autumn" -> 0x4A4032
        else -> 0x3C4A2C
    }

    /** Stops the village's actors where they are, as for a shot. */
    fun freeze() {
        // Set first, so register and doPlay keep the actors stopped.
        frozen = true
        actors.forEach { it.setPlay(false) }
    }

    fun isFrozen(): Boolean = frozen

    /** The landscape's description changed: the actors take the season's colours again. */
    fun onInfoChange() {
        // Each actor's changeSignal is dispatched with the actor itself.
        actors.forEach { it.changeSignal.dispatch(it) }
    }

    override fun doAttach() {
        // World x 0 sits at the middle of the view, so the nodes from -720 to 720 spread to both
        // sides.
        getContainer().x = requireView().getWidth() / 2
        landscape.getContext().ticker.onTick.add(tick)
        // Other landscapes get the container and the depth sorting, but no actors.
        if (landscape is LandscapeScene) populate()
    }

    override fun doDetach() {
        landscape.getContext().ticker.onTick.remove(tick)
        // Set before the actors go, so loads still pending, like the stump's, see it.
        disposed = true
        // A copy is iterated, so disposing can't disturb the loop.
        actors.toList().forEach { it.dispose() }
    }

    /** Makes the village's actors and props, and starts the actors' controllers. */
    private fun populate() {
        val factory = VillageActorFactory(this)
        val grandpa = factory.createGrandpa()
        val grandma = factory.createGrandma()
        // Set before binding the events and starting the scripts, so getGrandpa and getGrandma
        // answer from here on.
        setGrandparents(grandpa, grandma)
        factory.bindActorEvents()
        grandma.load { }
        grandma.runScript(GrandmaActor(grandma))
        register(grandpa)
        register(grandma)
        factory.createDog().let { register(it); it.runScript(ScriptDogController(it)) }
        factory.createCat().let { register(it); it.runScript(VillageWalkerBehavior(it)) }
        // cowActor and spineActor are set only here, so reading them outside a LandscapeScene
        // throws.
        factory.createCow().let { cowActor = it; register(it); it.runScript(CowSpawner(it)) }
        factory.createHorse().let { register(it); it.runScript(HorseSpawner(it)) }
        factory.createPig().let { spineActor = it; register(it); it.load { } }
        // Chickens are added to the container only once they have loaded.
        for (skel in CHICKENS) factory.createChicken(skel).let { register(it); it.load { c -> getContainer().addChild(c) } }
        // A door that fails to load is skipped; one that loads starts shut.
        factory.loadDoor { obj -> obj?.let { factory.placeDoor(it); houseSpine.setSpine(it) } }.start()
        factory.loadSnowman { factory.placeSnowman(it) }.start()
        factory.loadTree { obj -> obj?.let { factory.placeTree(it) } }.start()
        factory.loadTreeAdd { obj -> obj?.let { factory.placeTreeAdd(it) } }.start()
        factory.loadWell { obj -> obj?.let { factory.placeWell(it) } }.start()
        SpineLoadTask(landscape.renderer, landscape.dirPath + "/grandpa.zip", "grandpa", arrayOf("stump.skel")).let { task ->
            task.onFinishCallbackFun = { task.obj?.let { if (!disposed) factory.placeStump(it) } }
            task.start()
        }
    }

    override fun doPlay(isPlay: Boolean) {
        // A freeze outlasts play changes.
        if (!frozen) actors.forEach { it.setPlay(isPlay) }
    }

    companion object {
        /** The waypoints (x, depth): the yard about 400..520 deep, the pasture 560..640. */
        private val NODES = listOf(
            60f to 420f, 220f to 430f, -3f to 460f, -60f to 470f, -200f to 480f,
            -260f to 420f, 300f to 470f, -330f to 500f, -380f to 470f, 150f to 480f,
            -620f to 400f, 420f to 440f, -150f to 440f, 350f to 500f, -100f to 410f,
            -300f to 600f, 0f to 380f, 100f to 380f, -100f to 380f, 250f to 380f,
            500f to 470f, 320f to 415f, 720f to 420f, 140f to 400f, -720f to 420f,
            -120f to 560f, 380f to 420f, 420f to 470f, -450f to 520f, -150f to 620f,
            0f to 600f, 150f to 620f, 720f to 640f, -230f to 500f, -560f to 450f,
            260f to 520f, -720f to 640f, 280f to 600f, 400f to 640f, -420f to 640f,
            0f to 520f, 560f to 600f, 80f to 570f, 500f to 620f,
        )

        /**
         * Skeleton names handed to createChicken.
         */
        private val CHICKENS = listOf("chicken_1", "chicken_2")

        /** The waypoints by the road. */
        private val ROAD_NODES = listOf(16, 17, 18, 19)

        /** The village life of [view], if it has one. */
        fun find(view: LandscapeView): VillageLifePart? = view.parts().firstOrNull { it is VillageLifePart } as VillageLifePart?
    }
}

/** Puts the next of [skins] on the Spine actor tapped. */
private class SkinListener(private val skins: List<String>) : EventListener<LandscapeActor> {
    override fun onEvent(value: LandscapeActor) {
        val skeleton = (value as? LandscapeSpineActor)?.spine?.skeleton ?: return
        // A skin not in the list has index -1, so the first skin is put on. "default" at index 1
        // becomes (1 + 1) % 2 = 0, "holiday".
        skeleton.setSkin(skins[(skins.indexOf(skeleton.skin) + 1) % skins.size])
    }
}

/** Makes the routes of the village: the nodes given, from left to right. */
class RouteFactory(private val life: VillageLifePart) {
    /**
     * Duplicates go, and nodes with the same x keep their given order, as sortedBy is stable.
     */
    fun createRoute(nodes: List<Int>): List<Int> = nodes.distinct().sortedBy { life.paths.getNode(it).position.x }

    fun findRoute(nodes: List<Int>): List<Int> = createRoute(nodes)
}
