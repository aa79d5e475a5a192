/*
 * Static drawable resource ids of the location screens' icons; its private constructor blocks
 * instances.
 */
package locationui;

import yo.app.R;

/** Icons of the location screens. */
public final class LocationIcons {
    public static int geoLocation = R.drawable.ic_geo_location;
    public static int favorite = R.drawable.ic_favorite;
    public static int dragHandle = R.drawable.ic_drag_handle;

    private LocationIcons() {
    }
}
