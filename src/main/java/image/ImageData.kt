package image

/**
 * An encoded image (JPEG, PNG) with its size in pixels; -1 when the size is not known.
 */
class ImageData(val bytes: ByteArray, val width: Int, val height: Int)
