package yo.location.ui.mp.search

/**
 * A row of the location search results.
 */
class SearchResultItem {
    enum class IconType { NONE, TARGET, GEO_LOCATION, FAVORITE, RECENT, AIRPORT, DRAG_HANDLE }
}
