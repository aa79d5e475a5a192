/*
 * Rewrites stored landscape ids containing the /YoWindow/ path segment to use /YoWindowWeather/,
 * first in every cached location info and then in the geo location info. Each changed record is
 * saved, and then the cache and the location manager are saved. doFinish records the
 * unlimited_landscape_references_migrated flag that MigrationController checks before queuing this
 * task.
 */
package migration;

import java.util.Map;

import app.App;

import core.Logger;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import java.util.Objects;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

public class UnlimitedLandscapeReferencesRenameTask extends Task {
    private String migrateLandscapeId(String landscapeId) {
        // String.replace changes every occurrence, so a/YoWindow/b.yla becomes
        // a/YoWindowWeather/b.yla. The result no longer contains /YoWindow/, so applying it twice
        // gives the same id.
        return landscapeId.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doStart() {
        Logger.info("UnlimitedLandscapeReferencesRenameTask.doStart()");
        for (Map.Entry<String, LocationInfo> entry : LocationInfoCache.getMap().entrySet()) {
            LocationInfo info = entry.getValue();
            String landscapeId = info.getLandscapeId();
            // Only local landscape ids are rewritten here, while the geo location id below is
            // rewritten without the isLocal check.
            if (landscapeId != null && LandscapeInfo.isLocal(landscapeId)) {
                String newLid = migrateLandscapeId(landscapeId);
                // Ids without the segment come back equal and are neither logged nor saved.
                if (!Objects.equals(landscapeId, newLid)) {
                    Logger.info("Migration, location, id=" + info.getId() + ", " + landscapeId + " replaced with " + newLid);
                    info.setLandscapeId(newLid);
                    info.apply();
                }
            }
        }

        LocationManager locationManager = App.instance.getModel().getLocationManager();
        GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
        if (geoInfo != null) {
            String oldLandscapeId = geoInfo.getLandscapeId();
            if (oldLandscapeId != null) {
                String newGeoLid = migrateLandscapeId(oldLandscapeId);
                if (!Objects.equals(oldLandscapeId, newGeoLid)) {
                    Logger.info("Migration, geoLocationInfo, " + oldLandscapeId + " replaced with " + newGeoLid);
                    geoInfo.setLandscapeId(newGeoLid);
                    geoInfo.apply();
                }
            }
        }

        LocationInfoCache.apply();
        locationManager.apply();
        finish();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        GeneralSettings.setBoolean("unlimited_landscape_references_migrated", true);
    }
}
