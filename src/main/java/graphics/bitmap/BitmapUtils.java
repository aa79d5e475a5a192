/*
 * Builds bitmaps that combine a photo with its mask. rotateWithMask draws the source turned by a
 * multiple of 90 degrees into a new bitmap, then erases the pixels the mask covers.
 * createThumbnail scales and rotates the photo into a bitmap of the given width, then lays its
 * mask over it as a tinted, semi-transparent layer. applyRotation supplies the rotate-then-shift
 * matrix that keeps a turned image in positive coordinates.
 */
package graphics.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import geometry.MatrixUtils;

import photo.PhotoData;

public abstract class BitmapUtils {
    public static Bitmap rotateWithMask(int rotation, Bitmap source, Bitmap mask) {
        int width = source.getWidth();
        int height = source.getHeight();
        // An odd multiple of 90 swaps the result's sides: a 400x300 source at 90 or 270 gives a
        // 300x400 result.
        if ((rotation / 90) % 2 != 0) {
            int swap = height;
            height = width;
            width = swap;
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Starts fully transparent, so any area the drawing leaves uncovered stays clear.
        result.eraseColor(0);

        Canvas canvas = new Canvas(result);
        Matrix m = new Matrix();
        // Only 90, 180 and 270 get a shifting translation; any other angle is rotated about the
        // origin alone.
        applyRotation(m, rotation, source.getWidth(), source.getHeight());
        canvas.concat(m);
        canvas.drawBitmap(source, 0f, 0f, null);

        if (mask == null) return result;
        // The mask cuts out the covered pixels of the rotated image
        Paint paintDstOut = new Paint();
        paintDstOut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix maskMatrix = new Matrix();
        // The mask is scaled to the source width, since the canvas draws in source coordinates;
        // example: source width 1000 and mask width 500 gives scale 2.
        if (mask.getWidth() != source.getWidth()) {
            float maskScale = source.getWidth() / (float) mask.getWidth();
            maskMatrix.setScale(maskScale, maskScale);
        }

        // DST_OUT removes destination pixels in proportion to the mask's alpha, so opaque mask
        // areas become transparent.
        canvas.drawBitmap(mask, maskMatrix, paintDstOut);
        return result;
    }

    public static Bitmap createThumbnail(PhotoData frameData, int thumbnailWidth) {
        int sourceViewWidth = frameData.photo.getWidth();
        int sourceViewHeight = frameData.photo.getHeight();
        int rotation = frameData.info.getManifest().getDefaultView().getRotation();
        boolean isPortrait = (rotation / 90) % 2 != 0;
        int rotatedWidth = isPortrait ? sourceViewHeight : sourceViewWidth;
        sourceViewHeight = isPortrait ? sourceViewWidth : sourceViewHeight;
        sourceViewWidth = rotatedWidth;

        // Keeps the rotated aspect ratio: a 4000x3000 photo at rotation 90 counts as 3000x4000, so
        // width 300 gives height 300 / 3000 * 4000 = 400.
        int thumbnailHeight = (int) (thumbnailWidth / (float) sourceViewWidth * sourceViewHeight);
        Rect rect = new Rect(0, 0, thumbnailWidth, thumbnailHeight);
        Matrix rotationMatrix = new Matrix();
        Bitmap sourceBitmap = frameData.photo;
        MatrixUtils.fitRotated(sourceBitmap.getWidth(), sourceBitmap.getHeight(), rect, rotationMatrix, frameData.info.getManifest().getDefaultView().getRotation());
        Bitmap thumbnail = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        canvas.setMatrix(rotationMatrix);
        canvas.drawBitmap(sourceBitmap, 0f, 0f, null);

        Bitmap mask = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mask);
        // The matrix is set again after switching targets, so the mask lands exactly where the
        // photo was drawn.
        canvas.setMatrix(rotationMatrix);
        Matrix maskMatrix = new Matrix();
        if (sourceBitmap.getWidth() != frameData.mask.getWidth()) {
            float scale = (float) sourceBitmap.getWidth() / frameData.mask.getWidth();
            maskMatrix.setScale(scale, scale);
        }

        canvas.drawBitmap(frameData.mask, maskMatrix, null);

        // Tint the mask, then blend it semi-transparently over the thumbnail
        Paint maskPainter = new Paint();
        maskPainter.setColorFilter(new PorterDuffColorFilter(-8076545, PorterDuff.Mode.SRC_IN));
        // Draws from a copy because the mask is both the source and the target; SRC_IN keeps each
        // pixel's alpha and replaces its colour with the fixed tint.
        new Canvas(mask).drawBitmap(mask.copy(Bitmap.Config.ARGB_8888, false), 0f, 0f, maskPainter);

        canvas = new Canvas(thumbnail);
        Paint paint = new Paint();
        // 180 of 255 lets the photo show through the tinted mask.
        paint.setAlpha(180);
        canvas.drawBitmap(mask, 0f, 0f, paint);
        // The mask's pixels are freed here, so it must not be used after this point.
        mask.recycle();
        return thumbnail;
    }

    public static float fitScale(float targetWidth, float targetHeight, float sourceWidth, float sourceHeight) {
        // Picks the smaller ratio so both sides fit: target 200x100 with source 400x400 gives
        // min(0.25, 0.5) = 0.25.
        return Math.min(targetHeight / sourceHeight, targetWidth / sourceWidth);
    }

    public static void applyRotation(Matrix matrix, int frameDataRotation, float width, float height) {
        // Rotating about the origin moves the image into negative space. At 90, a point (x, y)
        // goes to (-y, x), so x spans -height to 0, and shifting by height brings it back.
        matrix.postRotate(frameDataRotation);
        if (frameDataRotation == 90) {
            matrix.postTranslate(height, 0);
        } else if (frameDataRotation == 180) {
            matrix.postTranslate(width, height);
        } else if (frameDataRotation == 270) {
            matrix.postTranslate(0, width);
        }
    }
}
