// Stand-in for the GL landscape view's hot-air balloons over a ground part.
package balloons

import landscape.LandscapePart

class BalloonsPart(name: String, val groundName: String) : LandscapePart(name) {
    private var maxAltitude = 0f

    fun setMaxAltitude(value: Float) {
        maxAltitude = value
    }

    fun getMaxAltitude(): Float = maxAltitude
}
