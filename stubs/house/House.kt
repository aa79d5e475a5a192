// Stand-in for the GL landscape view's houses: the village house and the houses on the hills with
// their lit windows.
package house

import landscape.LandscapePart

/** The village house, at a distance. */
class House(distance: Float) : LandscapePart("house", distance)

/** A house on a hill; [windows] are the names of its windows that light up at night. */
class HousePart(name: String, distance: Float) : LandscapePart(name, distance) {
    val windows = ArrayList<String>()
}
