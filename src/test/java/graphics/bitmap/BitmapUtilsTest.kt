/*
 * Checks two bitmap helpers with small, pixel-exact images built by the bitmap helper: rotating a
 * photo while cutting out its masked sky, and making a thumbnail that tints the masked part. Masks
 * are opaque black where the sky is and transparent elsewhere. The rotation test uses a mask at
 * half the photo's size, so the mask has to be scaled up before it is applied.
 */
package graphics.bitmap

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import photo.PhotoData
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapUtilsTest {

    /**
     * Sets every pixel from color(x, y), so a test can draw halves by testing x.
     */
    private fun bitmap(width: Int, height: Int, color: (Int, Int) -> Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, color(x, y))
        return bitmap
    }

    @Test
    fun rotationCutsOutTheSkyMaskScaledToTheSource() {
        // The source's left half is the sky; the mask is half the source's size.
        val source = bitmap(8, 4) { _, _ -> Color.RED }
        // Mask columns 0 and 1 out of 4 are black, which covers source columns 0 to 3 once the
        // mask is scaled to 8 by 4.
        val mask = bitmap(4, 2) { x, _ -> if (x < 2) Color.BLACK else Color.TRANSPARENT }
        // A 90 degree turn swaps the sides, so the 8 by 4 source becomes 4 wide and 8 tall.
        val result = BitmapUtils.rotateWithMask(90, source, mask)
        assertEquals(4, result.width)
        assertEquals(8, result.height)
        // After a quarter turn the source's left half is the top half.
        assertEquals(0, Color.alpha(result.getPixel(1, 1)))
        assertEquals(0, Color.alpha(result.getPixel(2, 2)))
        assertEquals(Color.RED, result.getPixel(1, 6))
        assertEquals(Color.RED, result.getPixel(2, 5))
    }

    @Test
    fun thumbnailTintsTheMaskedPart() {
        val photo = bitmap(4, 2) { _, _ -> Color.RED }
        val mask = bitmap(4, 2) { x, _ -> if (x < 2) Color.BLACK else Color.TRANSPARENT }
        // Size 2 shrinks the 4 by 2 photo to a thumbnail one pixel tall, and its left pixel comes
        // from the black, masked half.
        val thumbnail = BitmapUtils.createThumbnail(PhotoData(LandscapeInfo("p1"), photo, mask), 2)
        assertEquals(1, thumbnail.height)
        assertNotEquals(Color.RED, thumbnail.getPixel(0, 0))
        assertEquals(Color.RED, thumbnail.getPixel(1, 0))
    }
}
