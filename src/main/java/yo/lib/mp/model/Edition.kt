package yo.lib.mp.model

/**
 * The app's edition: the free one, which the licence may unlock, or the unlimited one.
 */
enum class Edition {
    FREE,
    UNLIMITED,
}
