package scene.landscape

import android.os.Looper
import animal.ScriptDogController
import app.actor.LandscapeSpineActor
import core.AppEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import landscape.Landscape
import landscape.LandscapeView
import org.robolectric.Shadows.shadowOf
import render.LandscapeContext
import rs.lib.mp.pixi.PixiRenderer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager

/**
 * A village on a renderer of the test's thread, with its grandparents' actors, played and laid out
 * 1000 wide; [run] ticks it.
 */
class VillageKit {
    val renderer = PixiRenderer(AppEnvironment.threadController)
    val context = LandscapeContext(renderer)
    val landscape = KitLandscape()
    val life: VillageLifePart
        get() = landscape.life
    lateinit var dogController: ScriptDogController

    /**
     * A landscape whose view holds only the life part, so tests get a VillageLifePart without the
     * whole scene.
     */
    class KitLandscape : Landscape() {
        lateinit var life: VillageLifePart

        override fun doInit() {
            val view = LandscapeView(this)
            setView(view)
            life = VillageLifePart(this, "life")
            view.rootPart.add(life)
        }
    }

    init {
        // The village is shown for a location, as in the app.
        context.setLocation(Location(LocationManager(), "village"))
        landscape.setup(context)
        // Actors load their zips from this directory, and each kit gets its own fresh one.
        landscape.dirPath = Files.createTempDirectory("village").toFile().path
        landscape.init()
        landscape.layout(1000f, 800f)
        landscape.setPlay(true)
        // actor() registers with life, which doInit sets, so actors are made only after init.
        life.setGrandparents(actor("grandpa"), actor("grandma"))
        life.spineActor = actor("pig")
        life.houseSpine.root = actor("door")
        // The village's dog with its own script, as the app's village has it.
        dogController = ScriptDogController(actor("dog", -54f, 326f).apply { scale = 0.09374999f })
        dogController.actor.runScript(dogController)
    }

    /** An actor of the village, in its container, with a skeleton of [name] on disk to load. */
    fun actor(name: String, x: Float = 0f, z: Float = 450f): LandscapeSpineActor {
        // The zip is written before the actor is built, so its skeleton is on disk when it loads.
        zip(name)
        return LandscapeSpineActor(landscape.getView()).also {
            it.name = name
            it.zipName = name
            it.atlasName = name
            it.atlasNames = arrayOf("$name.skel")
            it.worldX = x
            it.worldZ = z
            life.register(it)
            life.getContainer().addChild(it)
        }
    }

    /** Puts the skeleton [name] on disk, in the zip of its name. */
    fun zip(name: String) {
        ZipOutputStream(File(landscape.dirPath, "$name.zip").outputStream()).use { out ->
            listOf("$name.atlas", "$name.png", "$name.skel").forEach { out.putNextEntry(ZipEntry(it)); out.write(ByteArray(32)) }
        }
    }

    /** Ticks the village for [ms] milliseconds of the renderer's frames. */
    fun run(ms: Long) {
        // Renderer frames run on the main looper, so idling it for ms plays that much time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Ticks until [done], for at most [maxMs], by [step] milliseconds. */
    fun runUntil(maxMs: Long = 60_000, step: Long = 100, done: () -> Boolean) {
        var left = maxMs
        // With the defaults that is at most 60000 / 100 = 600 ticks.
        while (!done() && left > 0) {
            run(step)
            // With coarse steps a 1 ms sleep lets other threads move between ticks. Small steps
            // skip it.
            if (step >= 100) Thread.sleep(1)
            left -= step
        }
        // Throws IllegalStateException if the condition still fails after maxMs.
        check(done()) { "not done in $maxMs ms" }
    }
}
