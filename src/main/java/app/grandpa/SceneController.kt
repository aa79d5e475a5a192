package app.grandpa

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import mood.Mood
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.thread.ThreadController
import scene.landscape.ActorRegistry
import scene.landscape.VillageLifePart
import script.Script
import stage.SceneWeather
import kotlin.random.Random

/**
 * Grandpa's controller: it runs his scenes one after another, each chosen at random among those
 * whose conditions in [ActorRegistry] hold in the village now (season, clouds, temperatures, hour,
 * sleep, precipitation, overcast), with a pause at home between two scenes. It also lets him ride
 * the horse's cart or sleigh, when his scenes stop and he plays the ride's clip.
 */
class SceneController(override val actor: LandscapeSpineActor) : Actor2dScript(actor) {
    /**
     * Seeded with the clock, so the order of scenes differs from run to run.
     */
    val random = Random(AppEnvironment.currentTimeMs())

    /** The scene grandpa plays now. */
    val currentScene: Script?
        get() = subScript

    var isRiding = false
        private set

    /** The skin grandpa wears: his winter clothes in winter, else the one he was dressed in. */
    fun getSkinName(): String =
        if (getEnvironment().getSeasonContext().getSeasonId() == "winter") "winter" else actor.spine.skeleton.skin ?: "default"

    fun getThreadController(): ThreadController = actor.landscape.threadController

    /** The village's weather as the scenes see it. */
    fun getEnvironment(): SceneWeather = actor.landscape.getContext().weather

    fun getCurrentScript(): Script? = currentScene

    fun getArtist(): GrandpaArtist? = currentScene as? GrandpaArtist

    /**
     * Fails when the village life holds no actor named "dog".
     */
    fun getDogSpineActor(): LandscapeSpineActor = checkNotNull(life().findActor("dog")) { "No dog" }

    private fun life(): VillageLifePart = checkNotNull(VillageLifePart.find(actor.landscapeView)) { "No village life in the view" }

    /** Plays [scene] in place of the one playing. */
    fun runScene(scene: Script, listener: FinishListener? = null) {
        runSubScript(scene, listener)
    }

    /**
     * Setting this back to false starts no scene; pickScene has to be called again.
     */
    fun setRiding(value: Boolean) {
        isRiding = value
    }

    /** Ends the scene playing. */
    fun stopActions() {
        stopSubScript()
    }

    /** Plays the clip [name] on grandpa's body, over and over. */
    fun startAnimation(name: String) {
        // Has no finish listener, so no pause follows the clip.
        runScene(SingleAnimationScene(this, actor, name, 0))
    }

    override fun doStart() {
        // The first scene comes after a pause at home.
        pause()
    }

    /** Grandpa stays at home a while, then the next scene is chosen. */
    private fun pause() {
        // While riding, neither a pause nor a scene starts, so the cycle stops until pickScene is
        // called again.
        if (!isRunning || isRiding) return
        val idle = GrandpaIdleScript(actor)
        idle.setSettingFlag(true)
        runScene(idle) { pickScene() }
    }

    /**
     * Runs a scene drawn at random among those the conditions allow now (up to 64 draws); when none
     * is allowed, grandpa pauses again.
     */
    fun pickScene() {
        if (!isRunning || isRiding) return
        // Draws are made with replacement, so an allowed scene can be missed in all 64 draws;
        // grandpa then simply pauses again.
        val ids = SCENES.keys.toList()
        repeat(64) {
            val id = ids.random(random)
            if (isSceneAllowed(id)) {
                // Each scene is built fresh from its factory, and its end leads to a pause.
                runScene(checkNotNull(SCENES[id])(this, actor, random)) { pause() }
                return
            }
        }
        pause()
    }

    /** True when the conditions of the scene [id] in [ActorRegistry] hold now, grandpa's sleep as his mood feels it. */
    fun isSceneAllowed(id: String): Boolean =
        checkNotNull(ActorRegistry.INSTANCE.actors[id]) { "No conditions for $id" }.allows(actor.landscapeView, Mood(actor.landscapeView))

    companion object {
        /** Grandpa's scenes by their id in [ActorRegistry]. */
        val SCENES = linkedMapOf<String, (SceneController, LandscapeSpineActor, Random) -> Script>(
            "grandpa_walk_around_house" to { c, a, _ -> GrandpaWalkAround(c, a) },
            "grandpa_ice_skating" to { c, a, _ -> IceSkatingScene(c, a, Mood(a.landscapeView)) },
            "grandpa_wander" to { c, a, _ -> GrandpaWander(c, a, Mood(a.landscapeView)) },
            "grandpa_mushrooms" to { c, a, _ -> GrandpaMushrooms(c, a, Mood(a.landscapeView)) },
            "grandpa_well" to { c, a, _ -> GrandpaWell(c, a) },
            // The pursuit places grandpa beyond an edge of the view, so it starts in place.
            "grandpa_pig_pursuit" to { c, a, _ -> GrandpaPigPursuit(c, a).also { it.startMode = 1 } },
            "grandpa_coffee" to { c, a, _ -> CoffeeScene(c, a, Mood(a.landscapeView)) },
            "grandpa_bench" to { c, a, r -> GrandpaBench(c, a, r.nextInt(4), Mood(a.landscapeView)) },
            "grandpa_bench_chicken_feed" to { c, a, _ -> GrandpaBenchChicken(c, a, Mood(a.landscapeView)) },
            "grandpa_sunbathe" to { c, a, _ -> GrandpaSunbathe(c, a) },
            "grandpa_woodcutter" to { c, a, _ -> GrandpaWoodcutter(c, a, Mood(a.landscapeView)) },
            "grandpa_shaman" to { c, a, _ -> ShamanActionScene(c, a, Mood(a.landscapeView)) },
            "grandpa_winter_fishing" to { c, a, _ -> WinterFishingScene(c, a) },
            "grandpa_dog_play" to { c, a, _ -> DogFetchGame(c, a, Mood(a.landscapeView), 0) },
            "grandpa_artist" to { c, a, r -> GrandpaArtist(c, a, r.nextInt(2)) },
            "grandpa_fishing" to { c, a, _ -> GrandpaFishing(c, a) },
            "grandpa_mow" to { c, a, _ -> GrandpaMowing(c, a, Mood(a.landscapeView)) },
            "grandpa_digging" to { c, a, _ -> GrandpaDiggingScene(c, a, Mood(a.landscapeView)) },
            "grandpa_apple_tree" to { c, a, _ -> AppleTreeScene(c, a, Mood(a.landscapeView)) },
            "grandpa_workout" to { c, a, r -> GrandpaWorkoutActor(c, a, r.nextInt(3), Mood(a.landscapeView)) },
            "grandpa_swimming" to { c, a, r -> GrandpaSwimming(c, a, r.nextBoolean(), Mood(a.landscapeView)) },
            "grandpa_single_action" to { c, a, r -> SingleActionScene(c, a, r.nextInt(6)) },
            // The sled places itself at an edge of the view, so it starts in place.
            "grandpa_pig_sledding" to { c, a, _ -> SledScene(c, a, Mood(a.landscapeView), 1) },
            // The village's snowman stands all winter: grandpa builds it anew (flag 2).
            "grandpa_snowman" to { c, a, _ -> GrandpaSnowman(c, a, Mood(a.landscapeView), 2) },
            // Grandpa skis across the village once, from the edge of the view he places himself at, and the scene ends.
            "grandpa_ski" to { c, a, _ -> GrandpaSki(c, a, Mood(a.landscapeView), 1).also { it.setSettingFlag(true) } },
        )
    }
}
