package render

/** The light of the landscape of [context], which the scenes light their slots' colours by. */
class SceneLight(val context: LandscapeContext)

/**
 * Each call makes a new SceneLight, which reads the light from the context at the time of use.
 */
fun LandscapeContext.getLight(): SceneLight = SceneLight(this)

/**
 * Lights the colour transform [transform] of a thing [distance] away: its colour is taken by the
 * landscape's light. [layer] is what is lit ("light" for a glare, "ground" for what lies on it).
 */
fun SceneLight.applyLight(transform: FloatArray, distance: Float, layer: String) {
    /**
     * Only the red, green and blue multipliers are scaled; alpha and the offsets are kept. For
     * example, 0.8 under light 0.5 becomes 0.4.
     */
    for (i in 0..2) transform[i] *= context.light
}
