package yo.lib.mp.model.location

/**
 * A location is already among the recent ones.
 */
class DuplicateRecentLocationException(id: String) : IllegalStateException("Location is already added, id=$id")
