// Stand-in for the GL landscape view's new year tree, drawn linked to another part.
package tree

import landscape.LandscapePart

class NewYearTreePart(distance: Float, name: String, val linkedPartName: String) : LandscapePart(name, distance) {
    var intensity = 0f
}
