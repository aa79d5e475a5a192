// Stand-in for the GL renderer's textures and their load tasks. A texture holds the path of its
// image; nothing is decoded or uploaded. A load fails when FileLoaders finds no bytes at the path;
// a bare relative path names an image that the renderer ships with and is taken as present.
package rs.lib.mp.pixi

import rs.lib.mp.file.FileLoaders
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

class Texture(val renderer: PixiRenderer, var path: String) {
    var taskFactory: TextureLoadTask.TaskFactory? = null
        private set
    var isReleased = false
        private set

    /** Makes the task that loads this texture again after it was lost. */
    fun setTaskFactory(factory: TextureLoadTask.TaskFactory?) {
        taskFactory = factory
    }

    fun release() {
        isReleased = true
    }
}

/**
 * Loads a [texture]; the flags tell the renderer how to sample it.
 */
abstract class TextureLoadTask : CompositeTask() {
    var texture: Texture? = null
    private var flags = 0

    fun setFlags(value: Int) {
        flags = value
    }

    fun getFlags(): Int = flags

    fun requireTexture(): Texture = checkNotNull(texture) { "texture is null, task=$this" }

    /** Loads the image at [path] into the texture, or finishes with an error. */
    protected fun loadImage(renderer: PixiRenderer, path: String) {
        if (!isPresent(path)) {
            errorFinish(RsError("loadError", "Image not found", path))
            return
        }
        val texture = texture ?: Texture(renderer, path)
        texture.path = path
        this.texture = texture
    }

    abstract class TaskFactory {
        abstract fun create(): TextureLoadTask
    }

    companion object {
        internal fun isPresent(path: String): Boolean =
            !path.startsWith("/") && !path.contains("://") || FileLoaders.readBytes(path) != null
    }
}

/** Loads a texture from a bitmap file, into the given texture when there is one. */
class MpBitmapTextureLoadTask(
    val renderer: PixiRenderer,
    val path: String,
    texture: Texture? = null,
) : TextureLoadTask() {
    init {
        this.texture = texture
    }

    override fun doInit() {
        loadImage(renderer, path)
    }
}

/** Loads a texture atlas: `<path>.atlas` and `<path>.png`. */
class TextureAtlasLoadTask(val renderer: PixiRenderer, val path: String, flags: Int) : TextureLoadTask() {
    init {
        setFlags(flags)
    }

    override fun doInit() {
        loadImage(renderer, "$path.png")
    }
}

object TextureLoadTaskFactory {
    fun createTextureLoadTask(renderer: PixiRenderer, path: String): TextureLoadTask =
        MpBitmapTextureLoadTask(renderer, path)

    fun createBitmapTextureLoadTask(renderer: PixiRenderer, path: String, texture: Texture?): MpBitmapTextureLoadTask =
        MpBitmapTextureLoadTask(renderer, path, texture)
}

class TextureManager {
    fun createBitmapLoadTask(renderer: PixiRenderer, path: String, flags: Int): MpBitmapTextureLoadTask {
        val task = MpBitmapTextureLoadTask(renderer, path)
        task.setFlags(flags)
        return task
    }
}

/** Loads the texture atlas at [path] (`<path>.png`); [getAtlas] gives its regions once loaded. */
class AtlasTask(val renderer: PixiRenderer, val path: String, flags: Int) : TextureLoadTask() {
    init {
        setFlags(flags)
    }

    override fun doInit() {
        loadImage(renderer, "$path.png")
    }

    fun getAtlas(): TextureAtlas = TextureAtlas(texture)
}

/** The regions of an atlas [texture] by name; none while the atlas has not loaded. */
class TextureAtlas(val texture: Texture?) {
    fun getTexture(name: String): Texture? = texture
}
