package app.stations;

import yo.lib.mp.model.location.StationInfo;

/**
 * A weather station on the stations map.
 */
public class StationItem {
    /**
     * id and shortId can be changed after construction; name and provider cannot.
     */
    private String id;
    private final String name;
    private final String provider;
    /** A second label: the station's short id where it differs from the name. */
    private String shortId;
    private boolean unlimitedOnly;
    /**
     * NaN until set, so an unset distance or position can be told apart from 0.
     */
    private float distance = Float.NaN;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Stays null until setInfo is called.
     */
    private StationInfo info;

    public StationItem(String id, String name, String provider, String shortId) {
        this.id = id;
        this.name = name;
        this.provider = provider;
        this.shortId = shortId;
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    /** The provider the station's weather comes from, e.g. "metar" or "pws". */
    public String getProvider() { return provider; }

    public String getShortId() { return shortId; }

    public void setShortId(String shortId) { this.shortId = shortId; }

    /** Whether only the Unlimited licence opens the station. */
    public boolean isUnlimitedOnly() { return unlimitedOnly; }

    public void setUnlimitedOnly(boolean unlimitedOnly) { this.unlimitedOnly = unlimitedOnly; }

    /** Kilometres from the place the stations were asked for. */
    public float getDistance() { return distance; }

    public void setDistance(float distance) { this.distance = distance; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public StationInfo getInfo() { return info; }

    public void setInfo(StationInfo info) { this.info = info; }

    @Override
    public String toString() {
        // Leaves out shortId, distance, position and info.
        return "id=" + id + ", name=" + name + ", provider=" + provider + ", unlimitedOnly=" + unlimitedOnly;
    }
}
