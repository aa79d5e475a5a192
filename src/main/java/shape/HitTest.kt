package shape

import geom.Point2
import scene.landscape.VillagePaths

/** 2 when [p] lies across the ground of [paths], so its depth is bounded by the ground; 0 otherwise. */
fun hitTest(paths: VillagePaths, p: Point2): Int = if (paths.isAcross(p.x)) 2 else 0
