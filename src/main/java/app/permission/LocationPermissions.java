package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import core.AppContext;

import java.util.ArrayList;

import util.PermissionUtils;

/**
 * Provides the permissions to request for location-aware actions
 * and checks whether location permission is granted.
 **/
public final class LocationPermissions {
    public static final LocationPermissions INSTANCE = new LocationPermissions();

    private LocationPermissions() {
    }

    /**
     * Returns required permissions for the current API level.
     */
    public static String[] getRequiredPermissions() {
        // Fine location is always the first entry, so a grant result at index 0 refers to it.
        ArrayList<String> result = new ArrayList<>();
        result.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // From Android 12 coarse location goes at index 1, letting the user grant approximate
        // location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Background location is requested together with foreground only on Android 10; other
        // levels never ask for it here.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            result.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        return result.toArray(new String[0]);
    }

    /**
     * Checks whether fine location (or, from Android 12, coarse location) is granted.
     */
    public final boolean hasLocationPermission() {
        Context context = AppContext.INSTANCE.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionUtils.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || PermissionUtils.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return PermissionUtils.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns true when a requested location permission was granted.
     */
    public static boolean isAnyGranted(int[] grantResults) {
        // An empty result array, as from a cancelled request, counts as not granted.
        if (grantResults == null || grantResults.length == 0) return false;

        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Relies on the order from getRequiredPermissions: index 0 fine, index 1 coarse.
            result = grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED;
        } else {
            result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

}
