// Stand-in for the GL landscape view's weather effects (mist, sparkles) within a band of the view.
package effects

import core.FloatRange
import landscape.LandscapePart

class EffectPart : LandscapePart("effects") {
    var yRange = FloatRange(0f, 0f)
    var distanceRange = FloatRange(0f, 0f)
}
