/*
 * Passes each progress value to the subclass's onProgress, first running it through the
 * interpolator if one is set. Otherwise the value passes through unchanged, which is also what
 * setting the interpolator to null restores.
 */
package ui.animation;

import easing.Easing;
import easing.EasingCurve;

public abstract class ProgressAnimator {
    private EasingCurve interpolator;

    public final void setInterpolator(EasingCurve interpolator) {
        this.interpolator = interpolator;
    }

    public final void setProgress(float progress) {
        Easing interpolator = this.interpolator;
        if (interpolator != null) {
            onProgress(interpolator.getInterpolation(progress));
        } else {
            onProgress(progress);
        }
    }

    protected abstract void onProgress(float progress);
}
