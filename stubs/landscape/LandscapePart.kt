// Stand-in for the GL landscape view's parts: a tree of named parts, each with a container in the
// view's display list and the distances and flags it is drawn with. It keeps what the code sets
// and draws nothing.
package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import stage.SceneWeather

open class LandscapePart @JvmOverloads constructor(val name: String, private var distance: Float = Float.NaN) {
    var parent: LandscapePart? = null
        private set
    val children = ArrayList<LandscapePart>()
    var view: LandscapeView? = null
        private set

    private val container = Container().also { it.name = name }

    /** What the part shows, in its container. */
    var content: DisplayObject? = null
    var isStatic = false
    var posX = 0f
    var posY = 0f
    private var viewDistance = Float.NaN
    private var fogDistance = Float.NaN
    private var filter: Any? = null
    private var switchKey: String? = null
    private var live = false
    private var underWater = false

    fun add(part: LandscapePart) {
        part.parent?.remove(part)
        children.add(part)
        part.parent = this
        view?.let { part.attach(it, container) }
    }

    fun remove(part: LandscapePart) {
        if (!children.remove(part)) return
        part.detach()
        part.parent = null
    }

    /** The container the part draws in, in its parent's container while the part is attached. */
    fun getContainer(): Container = container

    fun findChild(name: String): LandscapePart? = children.find { it.name == name }

    fun isAttached(): Boolean = view != null

    fun attach(view: LandscapeView, parentContainer: Container) {
        if (this.view != null) return
        this.view = view
        parentContainer.addChild(container)
        doAttach()
        children.toList().forEach { it.attach(view, container) }
    }

    fun detach() {
        if (view == null) return
        children.toList().forEach { it.detach() }
        doDetach()
        container.parent?.removeChild(container)
        view = null
    }

    fun requireView(): LandscapeView = checkNotNull(view) { "Part $name is not attached" }

    fun getWeather(): SceneWeather = requireView().weather

    /** The scale the part's vector shapes are drawn at. */
    fun getVectorScale(): Float = requireView().getScale()

    fun isPlay(): Boolean = view?.isPlay() == true

    /** Tells the part and the parts in it that the view plays or stopped. */
    fun play(isPlay: Boolean) {
        doPlay(isPlay)
        children.toList().forEach { it.play(isPlay) }
    }

    protected open fun doPlay(isPlay: Boolean) {
    }

    fun setDistance(value: Float) {
        distance = value
    }

    fun getDistance(): Float = distance

    fun setViewDistance(value: Float) {
        viewDistance = value
    }

    fun getViewDistance(): Float = viewDistance

    fun setFogDistance(value: Float) {
        fogDistance = value
    }

    fun getFogDistance(): Float = fogDistance

    fun setFilter(value: Any?) {
        filter = value
    }

    fun setSwitchKey(value: String?) {
        switchKey = value
    }

    fun getSwitchKey(): String? = switchKey

    fun setLive(value: Boolean) {
        live = value
    }

    fun isLive(): Boolean = live

    fun setUnderWater(value: Boolean) {
        underWater = value
    }

    fun isUnderWater(): Boolean = underWater

    protected open fun doAttach() {
    }

    protected open fun doDetach() {
    }
}
