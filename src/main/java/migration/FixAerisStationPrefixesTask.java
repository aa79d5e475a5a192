/*
 * Rewrites each cached location's station id to its simplified form, saves the location cache,
 * records in the general settings that the migration ran and finishes. A changed location has its
 * station info marked in its delta before it is applied.
 */
package migration;

import java.util.Map;

import rs.lib.mp.task.Task;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.options.GeneralSettings;

/**
 * Removes the Aeris "PWS_" and "MID_" prefixes from the station ids kept with the locations.
 */
public class FixAerisStationPrefixesTask extends Task {
    @Override
    protected void doStart() {
        for (Map.Entry<String, LocationInfo> entry : LocationInfoCache.getMap().entrySet()) {
            LocationInfo info = entry.getValue();
            ServerLocationInfo serverInfo = info.getServerInfo();
            StationInfo station = serverInfo.getStationInfo();
            String id = station == null ? null : station.getId();
            // No station, or an id already simplified, leaves the location as it is, so running
            // again changes nothing.
            if (id == null || id.equals(StationInfo.Companion.simplifyId(id))) continue;
            StationInfo fixed = station.copy();
            fixed.setId(StationInfo.Companion.simplifyId(id));
            serverInfo.setStationInfo(fixed);
            serverInfo.apply();
            info.requestDelta().setStationInfo(true);
            info.apply();
        }
        LocationInfoCache.apply();
        GeneralSettings.setFixAerisStationPrefixesMigrated(true);
        finish();
    }
}
