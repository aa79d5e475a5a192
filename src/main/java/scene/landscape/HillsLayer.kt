/*
 * Builds the hills group from the list in HeightTable. The first two entries get their own
 * Hill1Landscape and Hill2Landscape parts, and every later entry becomes a static SpritePart named
 * by its one-based position.
 */
package scene.landscape

import landscape.LandscapePart
import parts.SpritePart

class HillsLayer : LandscapePart("hills") {
    init {
        for ((index, h) in HeightTable.getHeights().withIndex()) {
            val i = index + 1
            val name = "hill${i}"
            if (name == "hill1") {
                add(Hill1Landscape(h))
                continue
            }
            if (name == "hill2") {
                add(Hill2Landscape(h))
                continue
            }
            val hill = SpritePart(name, h)
            // The same height value h serves as the sprite's constructor argument and as its fog
            // distance.
            hill.setFogDistance(h)
            hill.isStatic = true
            add(hill)
        }
    }
}
