// Stand-in for the GL landscape view's holiday garland.
package garland

import landscape.LandscapePart

class GarlandPart(name: String) : LandscapePart(name)
