/*
 * Moves the current and forecast weather provider ids from the geo location info to
 * WeatherManager, clearing each moved id, then saves the info and finishes synchronously.
 */
package migration;

import app.App;

import rs.lib.mp.task.Task;

import yo.lib.mp.model.weather.WeatherManager;

public class ProviderIdMigrationTask extends Task {
    @Override
    protected void doStart() {
        yo.lib.mp.model.location.GeoLocationInfo info = App.instance.getModel().getLocationManager().getGeoLocationInfo();
        String currentProviderId = info.getProviderId("current");
        if (currentProviderId != null) {
            WeatherManager.setProviderId("current", currentProviderId);
            // A null id means there is nothing to move, so repeat runs move nothing.
            info.setProviderId("current", null);
        }
        String forecastProviderId = info.getProviderId("forecast");
        if (forecastProviderId != null) {
            WeatherManager.setProviderId("forecast", forecastProviderId);
            info.setProviderId("forecast", null);
        }
        info.apply();
        finish();
    }
}
