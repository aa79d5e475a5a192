/*
 * Abstracts how a rectangle and a center point for something on screen are obtained.
 */
package view.position;

import android.graphics.Point;
import android.graphics.Rect;

public interface ViewPositionProvider {
    Rect getBounds();
    Point getCenter();
}
