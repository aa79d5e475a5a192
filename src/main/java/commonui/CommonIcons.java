package commonui;

import yo.app.R;

/** Icons shared by the app's screens. */
public final class CommonIcons {
    /**
     * These are mutable statics, so a change here is seen by every screen.
     */
    public static int target = R.drawable.ic_target;
    public static int recent = R.drawable.ic_recent;
    public static int airport = R.drawable.ic_airport;

    private CommonIcons() {
    }
}
