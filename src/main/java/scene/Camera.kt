package scene

/**
 * The camera a landscape is seen through.
 */
class Camera
