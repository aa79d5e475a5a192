package render

import context.LandscapeContextDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Ticker
import rs.lib.mp.task.Task
import rs.lib.mp.time.Moment
import rs.lib.mp.time.MomentModel
import astro.SunCalculator
import core.AppEnvironment
import scene.Camera
import stage.SceneWeather
import time.TimeUtil
import time.Timer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * The context the landscapes of a renderer live in: the renderer and its ticker, the registry of
 * landscapes, the camera, the weather and light the landscapes are shown in, and the signal that
 * tells of changes to the context, each with a [LandscapeContextDelta]. The season, day and night and
 * wind follow the location: when it is set, when it or its weather changes, and every minute.
 */
class LandscapeContext(
    private val renderer: PixiRenderer,
    private val registry: LandscapeRegistry = LandscapeRegistry(),
) {
    val camera = Camera()
    val onChange = Signal<Event>()
    val weather = SceneWeather()
    private var uiAtlasTask: Task? = null
    private var location: Location? = null

    /** How bright the landscape is lit, 1 at day. */
    var light = 1f
        private set

    val ticker: Ticker
        get() = renderer.ticker

    fun getRenderer(): PixiRenderer = renderer

    fun getLandscapeRegistry(): LandscapeRegistry = registry

    /** The location the landscapes are shown for. */
    fun getLocation(): Location = checkNotNull(location) { "No location" }

    /** The location, once it is set. */
    fun findLocation(): Location? = location

    fun setLocation(value: Location) {
        // The listeners come off the old location first, so that it stops calling follow.
        location?.let { it.onChange.remove(locationListener); it.weather.current.onChange.remove(locationListener) }
        location = value
        value.onChange.add(locationListener)
        value.weather.current.onChange.add(locationListener)
        follow()
        clock.start()
    }

    private val sun = SunCalculator()
    /**
     * This is kept as one object so that remove finds the same instance that add registered.
     */
    private val locationListener: (Any) -> Unit = { follow() }
    /**
     * Fires once a minute, so the season and day or night change without any location event.
     */
    private val clock = Timer(60_000L).apply { onTick.add { follow() } }

    /**
     * Sets, on the renderer's thread, the season of the location's local date in its season map, day
     * while the sun is above its horizon now, and the wind of its current weather.
     */
    private fun follow() {
        // Nothing changes until the location has info and an earth position.
        val location = location ?: return
        val info = location.info ?: return
        val position = info.serverInfo.earthPosition ?: return
        val moment = momentModel.moment
        val local = moment.getTimeMs()
        // With no season map, season is null and the current season is left as it is.
        val season = info.serverInfo.seasonMap?.let { SeasonMap.seasonOf(it, TimeUtil.getMonth(local), TimeUtil.formatDay(local).toInt()) }
        sun.setTime(moment.gmt)
        // It is day while the sun's elevation is above 0 at this moment.
        val isDay = sun.getSunPosition(position).elevation > 0
        // A wind speed that is not provided counts as 0.
        val wind = location.weather.current.weather.wind.speed.let { if (it.isProvided) it.value else 0f }
        // The values are worked out here but set on the renderer's thread, where the setters
        // dispatch their changes.
        renderer.threadController.post {
            season?.let { setSeasonId(it) }
            setDay(isDay)
            setWindSpeed(wind)
        }
    }

    /** Stops following the location. */
    fun dispose() {
        clock.stop()
        location?.let { it.onChange.remove(locationListener); it.weather.current.onChange.remove(locationListener) }
    }

    /**
     * Time zone 0 is used while the location or its info is missing.
     */
    private val momentModel = MomentModel { Moment(AppEnvironment.currentTimeMs(), location?.info?.timeZone ?: 0f) }

    /** The moment the landscapes are shown at: now, in the location's time zone. */
    fun getMomentModel(): MomentModel = momentModel

    /** The task that loads the shared UI atlas, when one was started. */
    fun getUiAtlasTask(): Task? = uiAtlasTask

    fun setUiAtlasTask(task: Task?) {
        uiAtlasTask = task
    }

    fun setLight(value: Float) {
        // Setting an equal value dispatches nothing; the other setters below work the same way.
        if (light == value) return
        light = value
        dispatchChange(LandscapeContextDelta(colorChanged = true))
    }

    /** Sets the season the landscapes show. */
    fun setSeasonId(value: String) {
        if (weather.day.getSeasonId() == value) return
        weather.day.setSeasonId(value)
        dispatchChange(LandscapeContextDelta(dayChanged = true))
    }

    /** Sets whether it is day, as opposed to night. */
    fun setDay(value: Boolean) {
        if (weather.isDay == value) return
        weather.isDay = value
        dispatchChange(LandscapeContextDelta(dayChanged = true))
    }

    fun getWindSpeed(): Float = weather.getWindSpeed()

    fun setWindSpeed(value: Float) {
        if (weather.getWindSpeed() == value) return
        weather.setWindSpeed(value)
        dispatchChange(LandscapeContextDelta(weatherChanged = true))
    }

    /**
     * Fills [transform] (four multipliers, four offsets) with the colour of an object at [distance]:
     * lit by the context's light, and nothing added.
     */
    fun computeColorTransform(transform: FloatArray, distance: Float) {
        transform[0] = light
        transform[1] = light
        transform[2] = light
        transform[3] = 1f
        // The offsets are zeroed so nothing is added. For example, light 0.5 halves red, green and
        // blue while alpha stays at 1.
        for (i in 4..7) transform[i] = 0f
    }

    private fun dispatchChange(delta: LandscapeContextDelta) {
        onChange.dispatch(DataEvent("change", delta))
    }
}
