package ui.scale;

import display.DisplayInfo;

/**
 * Provides a single global UI scaling factor.
 * Base scale is 0.35, multiplied by 1.5 on large screens.
 */
public final class UiScale {
    public static final UiScale INSTANCE = new UiScale();

    private UiScale() {
    }

    public final float getScale() {
        float screenScale = DisplayInfo.INSTANCE.isLargeScreen() ? 1.5f : 1f;

        // Example: 0.35 on normal screens, 0.35 × 1.5 = 0.525 on large screens.
        return 0.35f * screenScale;
    }
}
