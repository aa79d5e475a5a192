package render

import landscape.Landscape

/**
 * The landscapes the app can show, each made by its factory and known by its id.
 */
class LandscapeRegistry {
    private val factories = HashMap<String, () -> Landscape>()

    fun register(landscapeId: String, factory: () -> Landscape) {
        // Registering an id again replaces its factory.
        factories[landscapeId] = factory
    }

    /**
     * Gives null for an id that was never registered.
     */
    fun getLandscapeFactory(landscapeId: String): (() -> Landscape)? = factories[landscapeId]
}
