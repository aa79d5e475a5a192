package photo

import android.graphics.Bitmap
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo landscape being edited: its landscape info, the photo and the sky mask.
 */
class PhotoData(@JvmField var info: LandscapeInfo, @JvmField var photo: Bitmap, @JvmField var mask: Bitmap)
