package geometry;

import android.graphics.Matrix;
import android.graphics.Rect;

public final class MatrixUtils {
    private MatrixUtils() {
    }

    /**
     * Sets out to rotate a source of srcWidth by srcHeight by rotation degrees (0, 90, 180 or 270),
     * then scale it to fit inside dst, centred.
     */
    public static void fitRotated(int srcWidth, int srcHeight, Rect dst, Matrix out, int rotation) {
        // 90 and 270 swap the width and height; 0 and 180 keep them.
        boolean swapped = (rotation / 90) % 2 != 0;
        float width = swapped ? srcHeight : srcWidth;
        float height = swapped ? srcWidth : srcHeight;
        out.reset();
        out.postRotate(rotation);
        // Rotating turns the image about the origin. This shift brings it back to positive
        // coordinates.
        if (rotation == 90) {
            out.postTranslate(srcHeight, 0);
        } else if (rotation == 180) {
            out.postTranslate(srcWidth, srcHeight);
        } else if (rotation == 270) {
            out.postTranslate(0, srcWidth);
        }
        // Example: a 200 by 100 source at 90 into a 300 by 300 rect gives min(300/100, 300/200) =
        // 1.5.
        float scale = Math.min(dst.width() / width, dst.height() / height);
        out.postScale(scale, scale);
        out.postTranslate(dst.left + (dst.width() - width * scale) / 2f, dst.top + (dst.height() - height * scale) / 2f);
    }
}
