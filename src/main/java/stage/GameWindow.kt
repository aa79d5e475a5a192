package stage

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Ticker
import sound.SoundPlayer

/** What the scenes and their tasks run on: the renderer's ticks. */
class GameContext(val ticker: Ticker)

/**
 * The day as the scenes see it: its season, and notable dates, holidays the scenes know by number.
 */
class Day {
    /**
     * isNotableDate compares ids with this number.
     */
    var notableDate = 0
    /**
     * Summer until set.
     */
    private var season = "summer"

    fun getSeasonId(): String = season

    fun setSeasonId(value: String) {
        season = value
    }

    fun isNotableDate(id: Int): Boolean = notableDate == id
}

/** The weather as the scenes see it, with the player of its sounds; wind in metres a second. */
class SceneWeather {
    val day = Day()
    var isDay = true
    var soundPlayer: SoundPlayer? = null
    /**
     * Signed: the sign gives the direction, the size the speed.
     */
    private var wind = 0f

    /**
     * Signed; a negative speed blows to the left.
     */
    fun getWindSpeed(): Float = wind

    fun setWindSpeed(value: Float) {
        wind = value
    }

    /** The side the wind blows to: -1 to the left, 1 to the right. */
    fun getWindDirection(): Float = if (wind < 0f) -1f else 1f

    fun isDayTime(): Boolean = isDay

    fun getSeasonContext(): Day = day
}

/**
 * The model of a view: its width in world units, its weather and its viewport, the part of the
 * display seen on the screen.
 */
class GameModel(val weather: SceneWeather, val viewport: DisplayObject) {
    var width = 1f
    var viewportWidth = 1f
}

/**
 * The view a window shows: the display objects of its figures and the [unit] in pixels that they
 * are drawn at.
 */
class GameView(val context: GameContext, val model: GameModel) : Container() {
    /**
     * Pixels for one world unit unless set.
     */
    var unit = 225f

    val weather: SceneWeather
        get() = model.weather

    /**
     * The first child with the name wins; throws IllegalStateException when none has it.
     */
    fun findChild(name: String): DisplayObject = checkNotNull(children.find { it.name == name }) { "No child $name" }
}

class WindowHost(val landscape: GameView)

/**
 * A window of scenes over a view. Scenes register themselves; the window shows and hides them,
 * makes them active and lets them speak.
 */
class GameWindow(val view: GameView) {
    val host = WindowHost(view)
    private val scenes = ArrayList<BaseActorScene>()

    fun register(scene: BaseActorScene) {
        // Scenes keep registration order; show, hide, setActive and speech follow it.
        scenes.add(scene)
        view.addChild(scene)
    }

    fun show() = scenes.forEach { it.onShow() }

    fun hide() = scenes.forEach { it.onHide() }

    /**
     * Every scene gets the same value; each reacts only when its own state changes.
     */
    fun setActive(value: Boolean) = scenes.forEach { it.setActive(value) }

    /** Returns true when a scene took the speech. */
    fun speech(isRandom: Boolean): Boolean = scenes.any { it.onSpeech(isRandom) }
}
