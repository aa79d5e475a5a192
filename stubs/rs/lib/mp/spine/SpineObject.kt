// Stand-in for the native Spine runtime's skeleton object: a display object with its animation
// state and mix data kept by the native stand-in (b6.NativeBridgeAccess). While it plays, each tick
// of the renderer advances its animations.
package rs.lib.mp.spine

import b6.NativeBridgeAccess
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Texture

class SpineObject(val renderer: PixiRenderer) : DisplayObject() {
    private val ptrs = NativeBridgeAccess.bridge().api().createSpine()
    val state = SpineAnimationState(ptrs[0], renderer.hashCode())
    val stateData = SpineAnimationData(ptrs[1], renderer.hashCode())
    var texture: Texture? = null
    var hash: UInt = 0u
        private set
    private var atlasPath = ""
    private var skelPaths: List<String> = emptyList()
    private var atlasData: ByteArray? = null
    private var skelData = ArrayList<ByteArray>()
    private val tick: (Long) -> Unit = { update(it / 1000f) }

    constructor(
        renderer: PixiRenderer,
        atlasPath: String,
        skelPaths: List<String>,
        atlasData: ByteArray?,
        skelData: ArrayList<ByteArray>,
    ) : this(renderer) {
        this.atlasPath = atlasPath
        this.skelPaths = skelPaths
        this.atlasData = atlasData
        this.skelData = skelData
        hash = getHash(renderer, atlasPath, skelPaths)
    }

    var isPlaying = false
        set(value) {
            if (field == value) return
            field = value
            if (value) renderer.ticker.onTick.add(tick) else renderer.ticker.onTick.remove(tick)
        }

    /** Advances the animations by [delta] seconds. */
    fun update(delta: Float) {
        NativeBridgeAccess.bridge().api().update(state.cptr, delta)
    }

    /** A new skeleton from the same files, with its own animation state. */
    fun copy(): SpineObject? {
        if (isDisposed) return null
        return SpineObject(renderer, atlasPath, skelPaths, atlasData, skelData)
    }

    override fun doDispose() {
        isPlaying = false
        NativeBridgeAccess.bridge().api().disposeSpine(ptrs[0], ptrs[1])
    }

    companion object {
        /** The same for the same files loaded by the same renderer. */
        fun getHash(renderer: PixiRenderer, atlasPath: String, skelPaths: List<String>): UInt =
            "${renderer.hashCode()}:$atlasPath:${skelPaths.joinToString(",")}".hashCode().toUInt()
    }
}
