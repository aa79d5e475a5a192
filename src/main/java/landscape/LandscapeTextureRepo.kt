/*
 * Owns the load tasks for the landscape's shared sky and scenery assets, grouped under one
 * composite that is created on first access to repoTask. Creating that composite also fills every
 * lateinit task property, so these properties can only be read after repoTask has been touched.
 * waterTexture and disposeTextures both check that the composite succeeded, so before loading
 * finishes, or after it fails, they return null or do nothing. Disposal releases each single
 * texture before disposing its task, and disposes the composite last.
 */
package landscape

import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.SpriteTreeTask
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureLoadTaskFactory
import rs.lib.mp.task.CompositeTask

class LandscapeTextureRepo(private val renderer: PixiRenderer) {
    /**
     * The first read runs createRepoTask. Reading any task property before this throws
     * UninitializedPropertyAccessException.
     */
    val repoTask: CompositeTask by lazy {
        createRepoTask()
    }

    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: TextureLoadTask
    lateinit var starTextureTask: TextureLoadTask
    lateinit var waveTextureTask: TextureLoadTask
    lateinit var rainTextureTask: TextureLoadTask
    lateinit var snowTextureTask: TextureLoadTask
    lateinit var rainbowTextureTask: TextureLoadTask
    lateinit var landscapeShareTask: SpriteTreeTask
    lateinit var aircraftsTask: SpriteTreeTask

    /** The texture water is drawn with: the wave texture, once the repo has loaded. */
    val waterTexture: Texture?
        get() = if (repoTask.isSuccess()) waveTextureTask.texture else null

    /**
     * Each path joins a folder and a file name, so "landscape/sky" + "/oc1.png" gives
     * "landscape/sky/oc1.png". Every task is both added to the composite and kept in its own
     * property.
     */
    private fun createRepoTask(): CompositeTask {
        val componentTask = CompositeTask()
        componentTask.name = "YCoreTextureRepo"
        val skyAtlasTask = TextureAtlasLoadTask(renderer, "landscape/sky" + "/sky", 4)
        componentTask.add(skyAtlasTask)
        this.skyAtlasTask = skyAtlasTask
        val landscapeShareTask = SpriteTreeLoadTask(renderer, "landscape/share" + "/landscape_share", 4)
        componentTask.add(landscapeShareTask)
        this.landscapeShareTask = landscapeShareTask
        val aircraftsTask = SpriteTreeLoadTask(renderer, "landscape/share" + "/aircrafts", 4)
        componentTask.add(aircraftsTask)
        this.aircraftsTask = aircraftsTask
        val factory = TextureLoadTaskFactory
        val overcastTextureTask = factory.createTextureLoadTask(renderer, "landscape/sky" + "/oc1.png")
        // Flags are set before the task joins the composite.
        overcastTextureTask.setFlags(34)
        componentTask.add(overcastTextureTask)
        this.overcastTextureTask = overcastTextureTask
        val starTextureTask = factory.createTextureLoadTask(renderer, "landscape/sky" + "/star.png")
        starTextureTask.setFlags(2)
        componentTask.add(starTextureTask)
        this.starTextureTask = starTextureTask
        val waveTextureTask = factory.createTextureLoadTask(renderer, "landscape/share" + "/wave.png")
        waveTextureTask.setFlags(4)
        componentTask.add(waveTextureTask)
        this.waveTextureTask = waveTextureTask
        val rainTextureTask = factory.createTextureLoadTask(renderer, "landscape/sky" + "/rain.png")
        rainTextureTask.setFlags(2)
        componentTask.add(rainTextureTask)
        this.rainTextureTask = rainTextureTask
        val snowTextureTask = factory.createTextureLoadTask(renderer, "landscape/sky" + "/snow.png")
        snowTextureTask.setFlags(2)
        componentTask.add(snowTextureTask)
        this.snowTextureTask = snowTextureTask
        val rainbowTextureTask = factory.createTextureLoadTask(renderer, "landscape/sky" + "/rainbow_gradient.png")
        rainbowTextureTask.setFlags(4)
        componentTask.add(rainbowTextureTask)
        this.rainbowTextureTask = rainbowTextureTask
        return componentTask
    }

    fun disposeTextures() {
        // Only a loaded repo is torn down, because requireTexture is called below and would throw
        // on a task without a texture.
        if (repoTask.isSuccess()) {
            // Atlas and sprite-tree tasks are disposed without a separate texture release.
            skyAtlasTask.dispose()

            // The texture is released while the task still holds it, then the task is disposed.
            overcastTextureTask.requireTexture().release()
            overcastTextureTask.dispose()

            starTextureTask.requireTexture().release()
            starTextureTask.dispose()

            waveTextureTask.requireTexture().release()
            waveTextureTask.dispose()

            rainTextureTask.requireTexture().release()
            rainTextureTask.dispose()

            snowTextureTask.requireTexture().release()
            snowTextureTask.dispose()

            landscapeShareTask.dispose()

            aircraftsTask.dispose()

            rainbowTextureTask.requireTexture().release()
            rainbowTextureTask.dispose()

            // The parent composite is disposed after all its children.
            repoTask.dispose()
        }
    }

}
