/*
 * Wraps properties of display objects, 2D actors and landscape actors as get/set extension
 * functions, each reading or writing its property directly with no checks or conversion.
 */
package rs.lib.mp.gl.actor

import geom.Point2
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// The accessor forms in which the scenes read and set the properties of the display objects and
// actors.

fun DisplayObject.getName(): String? = name

fun DisplayObject.isVisible(): Boolean = isVisible

fun DisplayObject.setVisible(value: Boolean) {
    isVisible = value
}

fun DisplayObject.getScale(): Float = scale

fun DisplayObject.setScale(value: Float) {
    scale = value
}

fun DisplayObject.getAlpha(): Float = alpha

fun DisplayObject.setAlpha(value: Float) {
    alpha = value
}

fun DisplayObject.setRotation(value: Float) {
    rotation = value
}

fun Actor2d.getWorldX(): Float = worldX

fun Actor2d.getWorldY(): Float = worldY

fun Actor2d.getWorldZ(): Float = worldZ

/**
 * Each world setter changes only its own axis; the other two coordinates keep their values.
 */
fun Actor2d.setWorldX(value: Float) {
    worldX = value
}

fun Actor2d.setWorldY(value: Float) {
    worldY = value
}

fun Actor2d.setWorldZ(value: Float) {
    worldZ = value
}

/** The position across ([Point2.x]) and up ([Point2.y]). */
fun Actor2d.getWorldPositionXY(): Point2 = Point2(worldX, worldY)

/**
 * Copies x into worldX and y into worldY and leaves worldZ as it was. The getter builds a new
 * Point2 on each call, so changing that point does not move the actor.
 */
fun Actor2d.setWorldPositionXY(p: Point2) {
    worldX = p.x
    worldY = p.y
}

fun LandscapeActor.getScript(): Actor2dScript? = script

fun LandscapeActor.getDirection(): Int = direction

/**
 * Stores the value as given, with no range check.
 */
fun LandscapeActor.setDirection(value: Int) {
    direction = value
}

fun LandscapeActor.getDistanceMeters(): Float = distanceMeters
