// Stand-in for the GL landscape view's common parts: sprites, ground, groups, birds and the
// foreground. They keep what the code sets and draw nothing.
package parts

import landscape.LandscapePart

/** A sprite of the landscape's sprite tree, at a distance. */
open class SpritePart(name: String, distance: Float = Float.NaN) : LandscapePart(name, distance) {
    /** A locked sprite keeps its place when the view is laid out. */
    @JvmField
    var locked = false
}

/** Parts shown together; a switch key picks the variant of its sprites, such as the season's. */
class GroupPart : LandscapePart("group")

/** The ground between two distances, with snow on it in winter when [hasSnow]. */
class GroundPart(name: String, val near: Float, val far: Float) : LandscapePart(name, near) {
    var hasSnow = false
}

/** Birds of [birdName] flying at a height over the part [groundName]. */
class BirdsPart(val width: Float, name: String, val groundName: String) : LandscapePart(name) {
    var birdName = ""
    private var flightHeight = 0f

    fun setFlightHeight(value: Float) {
        flightHeight = value
    }

    fun getFlightHeight(): Float = flightHeight
}

/** The plants in front of the view, drawn from [texturePath]. */
class ForegroundPart(name: String) : LandscapePart(name) {
    var texturePath = ""
    private var sizeFactor = 1f
    private var gap = 0f
    private var minHeight = 0f
    private var maxHeight = 0f
    private var offset = 0f

    fun setSizeFactor(value: Float) {
        sizeFactor = value
    }

    fun setGap(value: Float) {
        gap = value
    }

    fun setMinHeight(value: Float) {
        minHeight = value
    }

    fun setMaxHeight(value: Float) {
        maxHeight = value
    }

    /** Moves the plants down by [value] pixels. */
    fun setOffset(value: Float) {
        offset = value
    }

    fun getOffset(): Float = offset
}
