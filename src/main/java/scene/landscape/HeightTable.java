/*
 * Exposes six fixed heights through a getter that returns the shared array itself.
 */
package scene.landscape;

public abstract class HeightTable {

    private final static float[] heights = {1400.0f, 1400.0f, 4000.0f, 4000.0f, 4000.0f, 12000.0f};

    public static final float[] getHeights() {
        return heights;
    }
}
