package lanrivio

import kotlin.math.abs
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import stage.BaseActorScene
import tasks.Task

/**
 * A figure that crosses the scene: it comes in at one side, walks at [velocity] (pixels per
 * second, negative to the left) and ends once it is out at the other side. The figure is lent to
 * the scene for the crossing and then given back to the container it came from.
 */
abstract class PasserActor(val scene: BaseActorScene) : Task() {
    protected var figure: DisplayObject? = null
    private var home: Container? = null
    var velocity = 0f
    var offsetX = 0f
    /**
     * NaN keeps the figure's own y.
     */
    var offsetY = Float.NaN
    var width = 0f
    /**
     * The setter moves the figure along with the position once a figure is set.
     */
    var positionX = 0f
        set(value) {
            field = value
            figure?.x = value
        }

    fun setDisplayObject(value: DisplayObject) {
        figure = value
    }

    /** The speed the figure walks at when the scene sets none. */
    protected open fun walkVelocity(): Float = velocity

    override fun doStart() {
        val o = checkNotNull(figure) { "No display object" }
        // Subclasses give their speed here; the base class keeps the velocity already set.
        velocity = walkVelocity()
        if (!offsetY.isNaN()) o.y = offsetY
        // Remembers the figure's container, so doStop can give the figure back to it.
        home = o.parent
        scene.addChild(o)
        // The on-screen width, made positive even for a figure flipped with a negative scaleX, so
        // the figure starts fully off screen.
        val margin = abs(o.width * o.scaleX)
        // Example: width 800, offsetX 0 and margin 50 start a figure walking right at -50 and one
        // walking left at 850.
        positionX = if (velocity >= 0) offsetX - margin else width - offsetX + margin
    }

    override fun doTick(deltaMs: Long) {
        val o = checkNotNull(figure)
        // Example: 60 px/s over 16 ms moves the figure 0.96 px.
        positionX += velocity * deltaMs / 1000f
        val margin = abs(o.width * o.scaleX)
        // Uses the same margin as the start, so with offsetX 0 or more the figure does not end on
        // its first tick.
        if (positionX > width + margin || positionX < -margin) complete()
    }

    override fun doStop() {
        val o = figure ?: return
        scene.removeChild(o)
        // Given back after leaving the scene; a figure that had no container stays detached.
        home?.addChild(o)
    }
}

/** A walker seen from the side, caught in the rain; the scene sets its speed and direction. */
class RainActor(scene: BaseActorScene) : PasserActor(scene)

/** A man (variant 1) or a woman (variant 2) walking by, who may carry an umbrella. */
class PersonActor(scene: BaseActorScene) : PasserActor(scene) {
    /**
     * Any variant other than 2 counts as a man.
     */
    private var variant = 1
    private var scale = 1f
    var hasUmbrella = false
        private set

    fun setVariant(value: Int) {
        variant = value
    }

    fun setUmbrella(value: Boolean) {
        hasUmbrella = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    /** The sounds the person may say. */
    fun names(): Array<String>? = if (variant == 2) WOMAN_NAMES else MAN_NAMES

    /**
     * Example: scale 0.5 walks at 30 px/s. A positive scale walks to the right.
     */
    override fun walkVelocity(): Float = WALK_SPEED * scale

    companion object {
        private const val WALK_SPEED = 60f
        private val MAN_NAMES = arrayOf("man_hmm", "man_cough")
        private val WOMAN_NAMES = arrayOf("woman_hmm", "woman_sneeze")
    }
}

/** A cat's shadow slipping by; it runs the way its figure faces, at the figure's scale. */
class ShadowActor(scene: BaseActorScene) : PasserActor(scene) {
    /** The height of the scene the shadow crosses. */
    var height = 0f

    /**
     * A figure flipped with scaleX -1 runs to the left at -150 px/s.
     */
    override fun walkVelocity(): Float = RUN_SPEED * (figure?.scaleX ?: 1f)

    companion object {
        private const val RUN_SPEED = 150f

        /** The sounds a cat may make. */
        fun names(): Array<String> = arrayOf("cat_meow")
    }
}
