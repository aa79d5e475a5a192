/*
 * Reports a view's bounds and center in window coordinates by adding its size to its on-window
 * location.
 */
package view.position;

import android.graphics.Rect;
import android.view.View;

public class ViewPosition implements ViewPositionProvider {
    private final View view;

    public ViewPosition(View view) {
        this.view = view;
    }

    @Override
    public Rect getBounds() {
        int[] locationInWindow = new int[2];
        view.getLocationInWindow(locationInWindow);
        int left = locationInWindow[0];
        int top = locationInWindow[1];
        // Bounds use the measured size while getCenter uses the laid-out width and height, which
        // can differ before layout settles.
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int right = left + width;
        int bottom = top + height;
        return new Rect(left, top, right, bottom);
    }

    @Override
    public android.graphics.Point getCenter() {
        int[] locationInWindow = new int[2];
        view.getLocationInWindow(locationInWindow);
        // Integer halving rounds down: at x 100 with width 51, the center x is 125.
        int centerX = locationInWindow[0] + (view.getWidth() / 2);
        int centerY = locationInWindow[1] + (view.getHeight() / 2);
        return new android.graphics.Point(centerX, centerY);
    }
}
