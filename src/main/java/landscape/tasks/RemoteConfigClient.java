package landscape.tasks;

import request.LoadRequest;

import rs.lib.mp.task.Task;

/**
 * The remote config service's client: its defaults, its fetches and the values they give.
 */
public interface RemoteConfigClient {
    void setDeveloperMode(boolean enabled);

    Task fetch(long cacheExpirationSec);

    boolean getBoolean(String key);

    long getLong(String key);

    Task setDefaults(LoadRequest request);

    void activate();

    String getString(String key);
}
