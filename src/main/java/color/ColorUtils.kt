package color

/**
 * Colours as 0xRRGGBB and the colour transforms of display objects: four multipliers (r, g, b, a)
 * and four offsets.
 */
object ColorUtils {
    /**
     * Each channel is scaled to 0..255, truncated and clamped; for example, (1, 0.5, 0) gives
     * 0xFF7F00.
     */
    fun toRgb(r: Float, g: Float, b: Float): Int =
        ((r * 255).toInt().coerceIn(0, 255) shl 16) or ((g * 255).toInt().coerceIn(0, 255) shl 8) or
            (b * 255).toInt().coerceIn(0, 255)

    /** Keeps the colour and sets the alpha. */
    fun createTransform(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /** Tints with [color]. */
    fun createColorTransform(color: Int): FloatArray = floatArrayOf(
        (color shr 16 and 0xff) / 255f, (color shr 8 and 0xff) / 255f, (color and 0xff) / 255f, 1f, 0f, 0f, 0f, 0f,
    )

    /** Adds [brightness] (-1..1) to each colour. */
    fun createBrightnessTransform(brightness: Float): FloatArray =
        floatArrayOf(1f, 1f, 1f, 1f, brightness, brightness, brightness, 0f)

    /** The same as [createTransform]. */
    fun makeTransform(alpha: Float): FloatArray = createTransform(alpha)

    /** The same as [createTransform]. */
    fun alphaTransform(alpha: Float): FloatArray = createTransform(alpha)

    fun copyTransform(transform: FloatArray): FloatArray = transform.copyOf()

    /** [transform] with its colour and alpha multiplied by [color]. */
    fun tint(transform: FloatArray, color: geom.ColorTransform): FloatArray {
        val out = transform.copyOf()
        // The entries of components() multiply the copy's first entries in order; the input is
        // left as it is.
        color.components().forEachIndexed { i, v -> out[i] *= v }
        return out
    }

    /** A copy of [transform], as [copyTransform]. */
    fun copy(transform: FloatArray): FloatArray = copyTransform(transform)

    /** The transform [t] of the way from [from] to [to], entry by entry. */
    fun interpolate(from: FloatArray, to: FloatArray, t: Float): FloatArray =
        FloatArray(from.size) { from[it] + (to[it] - from[it]) * t }

    /** Copies the colour transform [from] into [to]. */
    fun copy(from: FloatArray, to: FloatArray) {
        // Copies only as many entries as both arrays hold; the rest of to is kept.
        from.copyInto(to, 0, 0, minOf(from.size, to.size))
    }

    /** A copy of [transform] whose colour goes toward [color] by the colour's alpha. */
    fun blend(transform: FloatArray, color: ColorValue): FloatArray {
        val c = color.getValues()
        // Only the r, g and b multipliers move, while alpha and the offsets are kept. Alpha 0
        // leaves them as they are, and alpha 1 sets them to the colour.
        return transform.copyOf().also { for (i in 0..2) it[i] += (c[i] - it[i]) * c[3] }
    }
}
