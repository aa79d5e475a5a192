package mood

import landscape.LandscapeView

/** How a grandparent feels in the village of [view]. */
class Mood(val view: LandscapeView)
