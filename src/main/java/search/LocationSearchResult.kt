package search

/**
 * What the location search ends with: the chosen location, or null when the user went back.
 */
class LocationSearchResult(val locationId: String?)
