// Stand-in for the native Spine runtime's skeleton object: a display object with its animation
// state and mix data kept by the native stand-in (b6.NativeBridgeAccess). While it plays, each tick
// of the renderer advances its animations. Skins, colours, slot attachments and bounds are kept as
// they are set; nothing is drawn. The events of its state reach the listeners of their entries.
package rs.lib.mp.spine

import b6.NativeBridgeAccess
import geom.Point2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Rectangle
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
    val skeleton = Skeleton()

    /** The skeleton's bounds in its own space, as the runtime would measure them. */
    var bounds = Rectangle(-50f, -100f, 100f, 100f)
    var isCulling = true
        private set
    val attachmentColors = HashMap<String, Int>()
    val slotColorTransforms = HashMap<String, FloatArray>()
    val slotSkeletons = HashMap<String, SpineObject>()

    /** Every event of the skeleton's animations. */
    val events = Signal<spine.SpineEvent>()

    /** The mix time between animations that have none of their own. */
    var defaultMix = 0f
        set(value) {
            field = value
            stateData.setDefaultMix(value)
        }

    init {
        state.setListener(object : SpineAnimationStateListener {
            override val rendererHash = renderer.hashCode()

            override fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
                SpineTrackEntry.dispatch(state, entry, name)
                events.dispatch(spine.SpineEvent(name, trackIndex, entry.animationName))
            }
        })
    }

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

    /** The skeleton file of the loaded files that is shown, when several were loaded. */
    var skeletonName: String? = null
        private set

    @JvmName("stateOf")
    fun getState(): SpineAnimationState = state

    /** The places of the bones in the skeleton, y down; the stand-in knows those set here. */
    val bonePositions = HashMap<String, Point2>()

    /** Where the bone [name] is in the skeleton: where it was set, else the origin. */
    fun getBonePosition(name: String): Point2 = bonePositions[name] ?: Point2()

    fun setSkeleton(name: String) {
        skeletonName = name
    }

    @set:JvmName("setPlayingValue")
    var playing: Boolean
        get() = isPlaying
        set(value) {
            isPlaying = value
        }

    /** Advances the animations by [delta] seconds. */
    fun update(delta: Float) {
        NativeBridgeAccess.bridge().api().update(state.cptr, delta)
    }

    /** True once the skeleton's files were taken from a load. */
    val isLoaded: Boolean
        get() = skelPaths.isNotEmpty()

    /** Takes the files and texture of [obj], a loaded skeleton. */
    fun copyFrom(obj: SpineObject) {
        atlasPath = obj.atlasPath
        skelPaths = obj.skelPaths
        atlasData = obj.atlasData
        skelData = obj.skelData
        hash = obj.hash
        texture = obj.texture
        bounds = obj.bounds.copy()
    }

    /** The bounds of the current pose; [mode] 1 takes the setup pose. */
    fun getBounds(mode: Int): Rectangle = bounds.copy()

    /**
     * Plays [name] on [track]: queued after what plays there when [append], else at once (the same
     * animation playing there goes on).
     */
    fun setAnimation(track: Int, name: String, loop: Boolean, append: Boolean = false): SpineTrackEntry {
        val current = state.getCurrent(track)
        if (append && current != null) return state.addAnimation(track, name, loop, 0f)
        if (current != null && current.animationName == name) return current
        return state.setAnimation(track, name, loop)
    }

    fun setAttachmentColor(name: String, color: Int) {
        attachmentColors[name] = color
    }

    /** Colours [slot] by [transform]; [lit] tells that it holds the light of the landscape already. */
    fun setSlotColorTransform(slot: String, transform: FloatArray, lit: Boolean = false) {
        slotColorTransforms[slot] = transform
    }

    /** The attachment shown in each slot that was given one; "" shows none. */
    val attachments = HashMap<String, String>()

    fun setAttachment(slot: String, name: String) {
        attachments[slot] = name
    }

    val slotAttachments get() = attachments

    /** Draws [obj] in [slot], following [bone], with the given scale, angle and offsets. */
    fun attachSkeletonToSlot(
        slot: String, bone: String, mass: Float, scale: Float, angle: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, obj: SpineObject,
    ) {
        slotSkeletons[slot] = obj
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    fun setUseCulling(value: Boolean) {
        isCulling = value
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

/** The skeleton of a [SpineObject]: its skin and pose. */
class Skeleton {
    @set:JvmName("setSkinValue")
    var skin: String? = null
    var isSetupPose = true
        private set

    fun setSkin(name: String) {
        skin = name
    }

    fun setToSetupPose() {
        // Only the flag is set here, while the Spine runtime's setToSetupPose puts every bone and
        // slot back in its setup pose.
        isSetupPose = true
    }
}

// The accessor forms in which the scenes use a skeleton.

fun SpineObject.getState(): SpineAnimationState = state

fun SpineObject.setDefaultMix(value: Float) {
    defaultMix = value
}
