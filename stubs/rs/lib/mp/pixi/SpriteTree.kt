// Stand-in for the GL renderer's sprite trees (a texture with the sprites cut from it) and their
// load tasks. Nothing is decoded; a tree loaded from disk needs its folder to hold a .png and a .bin.
package rs.lib.mp.pixi

import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

class SpriteTree(val path: String)

/** A task that ends with a [spriteTree]. */
open class SpriteTreeTask(val renderer: PixiRenderer) : CompositeTask() {
    var spriteTree: SpriteTree? = null
    private var options = 0

    fun getOptions(): Int = options

    fun setOptions(value: Int) {
        options = value
    }
}

/** Loads a sprite tree that the app ships: `<path>.png` and `<path>.bin`. */
class SpriteTreeLoadTask(renderer: PixiRenderer, val path: String, flags: Int) : SpriteTreeTask(renderer) {
    init {
        setOptions(flags)
    }

    override fun doInit() {
        if (!TextureLoadTask.isPresent("$path.bin")) {
            errorFinish(RsError("loadError", "Sprite tree not found", path))
            return
        }
        spriteTree = SpriteTree(path)
    }
}

/** Loads a sprite tree from a folder on disk; [attempts] is how often a failed decode is tried. */
class SpriteTreeDiskLoadTask(renderer: PixiRenderer, val path: String, val attempts: Int) : SpriteTreeTask(renderer) {
    override fun doInit() {
        val files = File(path).list().orEmpty()
        if (files.none { it.endsWith(".png") } || files.none { it.endsWith(".bin") }) {
            errorFinish(RsError("loadError", "Sprite tree not found", path))
            return
        }
        spriteTree = SpriteTree(path)
    }
}
