/*
 * Reads and writes app-wide settings by key through YoModel.settings: one property per key, plus
 * pass-through getters and setters for callers that bring their own key. Nothing is cached, so
 * each getter reads the store and each setter writes it at once. Pause, stop, destroy and purge
 * times are kept as text made by TimeUtil.formatTime and parsed back with TimeUtil.parseTime,
 * while the check and download times are kept as raw longs. A null string is stored by removing
 * its key rather than saving an empty value.
 */
package yo.lib.mp.model.options

import core.DebugFlags
import time.TimeUtil
import yo.lib.mp.model.YoModel

object GeneralSettings {
    /**
     * These strings are the names inside the settings store, so renaming one leaves values saved
     * under the old name unread.
     */
    private const val ACTIVITY_SESSION_COUNT_KEY = "activity_session_count"
    private const val ACTIVITY_STOP_TIMESTAMP_KEY = "activity_stop_timestamp"
    private const val LAST_BANNER_PROVIDERS_KEY = "last_banner_providers"
    private const val LAST_GOOD_BANNER_PROVIDER_ID_KEY = "last_good_banner_provider_id"
    private const val LAST_GOOD_NATIVE_PROVIDER_ID_KEY = "last_good_native_provider_id"
    private const val LAST_GOOD_REWARDED_PROVIDER_ID_KEY = "last_good_rewarded_provider_id"
    private const val LAST_NATIVE_PROVIDERS_KEY = "last_native_providers"
    private const val LAST_REWARDED_PROVIDERS_KEY = "last_rewarded_providers"

    private const val APP_DESTROY_TIMESTAMP_KEY = "appDestroyTimestamp"

    private const val APP_PAUSE_TIMESTAMP_KEY = "app_pause_timestamp"
    private const val CLIENT_ID_KEY = "clientId"
    private const val FIX_AERIS_STATION_PREFIXES_MIGRATED_KEY = "fix_aeris_station_prefixes_migrated_2"
    private const val LAST_VERSION_CODE_KEY = "last_version_code"
    private const val LAUNCH_COUNT_KEY = "launchCount"
    private const val LOCATION_ONBOARDING_SEEN_KEY = "pref_location_onboarding_seen"
    private const val LANDSCAPES_MOVED_TO_STORAGE_KEY = "landscape_moved_to_storage"
    private const val NEW_LANDSCAPES_CHECK_GMT_KEY = "new_landscapes_check_gmt"
    private const val NEW_LANDSCAPES_NOTIFICATION_PENDING_KEY = "new_landscapes_notification_pending"
    private const val NEXT_FILES_PURGE_GMT_KEY = "nextFilesPurgeGmt"
    private const val RU_CONFIG_FETCH_POLICY_KEY = "ru_config_fetch_policy"
    private const val RU_CONFIG_LAST_DOWNLOAD_GMT_KEY = "ru_config_last_download_gmt"
    private const val RU_CONFIG_URL_KEY = "ru_config_url"
    private const val SAVED_AUTHOR_LANDSCAPE_COUNTER_KEY = "savedAuthorLandscapeCounter"

    /**
     * These are the values ruConfigFetchPolicy can hold, and its getter falls back to
     * RU_CONFIG_FETCH_POLICY_ALL when nothing is stored.
     */
    const val RU_CONFIG_FETCH_POLICY_ALL = "all"
    const val RU_CONFIG_FETCH_POLICY_NEVER = "never"
    const val RU_CONFIG_FETCH_POLICY_RU_LOCALE = "ru_locale"
    /** The config server's folder of the root-domain config files. */
    const val RU_CONFIG_URL = "https://config.weather.example/"

    private const val ROOT_DOMAIN_KEY = "rootDomain"
    private const val USER_ROOT_DOMAIN_KEY = "userRootDomain"
    private const val LAST_HOME_COUNTRY_CODE_KEY = "last_home_country_code"

    /**
     * Chosen once when the object loads, with the test-build flag checked first: 10,000 ms in test
     * builds, 86,400,000 ms (a day) in debug builds, and 2,592,000,000 ms (30 days) otherwise.
     * 30*24*60*60 is only 2,592,000 as an Int, and the final 1000L makes the product a Long, so
     * the result does not overflow Int.
     */
    @JvmField
    val NEW_LANDSCAPES_CHECK_INTERVAL_MS: Long =
        if (DebugFlags.isTestBuild) {
            10 * 1000L
        } else if (DebugFlags.isDebug) {
            24 * 60 * 60 * 1000L
        } else {
            30 * 24 * 60 * 60 * 1000L
        }

    /**
     * These hand the key and default straight to YoModel.settings, for keys that have no property
     * here.
     */
    @JvmStatic
    fun getBoolean(name: String, defaultValue: Boolean): Boolean = YoModel.settings.getBoolean(name, defaultValue)

    @JvmStatic
    fun getInt(name: String, defaultValue: Int): Int = YoModel.settings.getInt(name, defaultValue)

    @JvmStatic
    fun getLong(name: String, defaultValue: Long): Long = YoModel.settings.getLong(name, defaultValue)

    /**
     * There is no default here, so the result is whatever readString gives for the key.
     */
    @JvmStatic
    fun getString(name: String): String? = YoModel.settings.readString(name)

    @JvmStatic
    fun setBoolean(name: String, value: Boolean) {
        YoModel.settings.setBoolean(name, value)
    }

    @JvmStatic
    fun setInt(name: String, value: Int) {
        YoModel.settings.setInt(name, value)
    }

    @JvmStatic
    fun setLong(name: String, value: Long) {
        YoModel.settings.setLong(name, value)
    }

    /**
     * A null value deletes the key, which is how every nullable property below that goes through
     * here clears itself.
     */
    @JvmStatic
    fun setString(name: String, value: String?) {
        if (value != null) {
            YoModel.settings.setString(name, value)
        } else {
            YoModel.settings.remove(name)
        }
    }

    /**
     * This is 0 until a value is first written.
     */
    @JvmStatic
    var activitySessionCount: Long
        get() = YoModel.settings.getLong(ACTIVITY_SESSION_COUNT_KEY, 0)
        set(value) {
            YoModel.settings.setLong(ACTIVITY_SESSION_COUNT_KEY, value)
        }

    /**
     * Kept as text: the setter formats the millisecond value and the getter parses it back, so
     * both sides depend on the same TimeUtil format.
     */
    @JvmStatic
    var activityStopTimestamp: Long
        get() = TimeUtil.parseTime(YoModel.settings.readString(ACTIVITY_STOP_TIMESTAMP_KEY))
        set(value) {
            setString(ACTIVITY_STOP_TIMESTAMP_KEY, TimeUtil.formatTime(value))
        }

    /**
     * This uses the same text round trip as activityStopTimestamp.
     */
    @JvmStatic
    var appDestroyTimestamp: Long
        get() = TimeUtil.parseTime(YoModel.settings.readString(APP_DESTROY_TIMESTAMP_KEY))
        set(value) {
            setString(APP_DESTROY_TIMESTAMP_KEY, TimeUtil.formatTime(value))
        }

    /**
     * This uses the same text round trip as activityStopTimestamp.
     */
    @JvmStatic
    var appPauseTimestamp: Long
        get() = TimeUtil.parseTime(YoModel.settings.readString(APP_PAUSE_TIMESTAMP_KEY))
        set(value) {
            setString(APP_PAUSE_TIMESTAMP_KEY, TimeUtil.formatTime(value))
        }

    /**
     * A flag read with readBoolean and written at once through setBoolean.
     */
    @JvmStatic
    var areLegacyLandscapesMovedToStorage: Boolean
        get() = YoModel.settings.readBoolean(LANDSCAPES_MOVED_TO_STORAGE_KEY)
        set(value) {
            setBoolean(LANDSCAPES_MOVED_TO_STORAGE_KEY, value)
        }

    @JvmStatic
    var clientId: String?
        get() = YoModel.settings.readString(CLIENT_ID_KEY)
        set(value) {
            setString(CLIENT_ID_KEY, value)
        }

    @JvmStatic
    var isFixAerisStationPrefixesMigrated: Boolean
        get() = YoModel.settings.readBoolean(FIX_AERIS_STATION_PREFIXES_MIGRATED_KEY)
        set(value) {
            setBoolean(FIX_AERIS_STATION_PREFIXES_MIGRATED_KEY, value)
        }

    @JvmStatic
    var isLocationOnboardingSeen: Boolean
        get() = YoModel.settings.readBoolean(LOCATION_ONBOARDING_SEEN_KEY)
        set(value) {
            setBoolean(LOCATION_ONBOARDING_SEEN_KEY, value)
        }

    @JvmStatic
    var isNewLandscapesNotificationPending: Boolean
        get() = YoModel.settings.readBoolean(NEW_LANDSCAPES_NOTIFICATION_PENDING_KEY)
        set(value) {
            setBoolean(NEW_LANDSCAPES_NOTIFICATION_PENDING_KEY, value)
        }

    /**
     * Provider lists and last-good ids are kept as plain strings, and setting null removes the key
     * through setString.
     */
    @JvmStatic
    var lastBannerProviders: String?
        get() = YoModel.settings.readString(LAST_BANNER_PROVIDERS_KEY)
        set(value) {
            setString(LAST_BANNER_PROVIDERS_KEY, value)
        }

    @JvmStatic
    var lastGoodBannerProviderId: String?
        get() = YoModel.settings.readString(LAST_GOOD_BANNER_PROVIDER_ID_KEY)
        set(value) {
            setString(LAST_GOOD_BANNER_PROVIDER_ID_KEY, value)
        }

    @JvmStatic
    var lastGoodNativeProviderId: String?
        get() = YoModel.settings.readString(LAST_GOOD_NATIVE_PROVIDER_ID_KEY)
        set(value) {
            setString(LAST_GOOD_NATIVE_PROVIDER_ID_KEY, value)
        }

    @JvmStatic
    var lastGoodRewardedProviderId: String?
        get() = YoModel.settings.readString(LAST_GOOD_REWARDED_PROVIDER_ID_KEY)
        set(value) {
            setString(LAST_GOOD_REWARDED_PROVIDER_ID_KEY, value)
        }

    @JvmStatic
    var lastNativeProviders: String?
        get() = YoModel.settings.readString(LAST_NATIVE_PROVIDERS_KEY)
        set(value) {
            setString(LAST_NATIVE_PROVIDERS_KEY, value)
        }

    @JvmStatic
    var lastRewardedProviders: String?
        get() = YoModel.settings.readString(LAST_REWARDED_PROVIDERS_KEY)
        set(value) {
            setString(LAST_REWARDED_PROVIDERS_KEY, value)
        }

    /**
     * Returns -1 until a code has been stored.
     */
    @JvmStatic
    var lastVersionCode: Int
        get() = YoModel.settings.getInt(LAST_VERSION_CODE_KEY, -1)
        set(value) {
            YoModel.settings.setInt(LAST_VERSION_CODE_KEY, value)
        }

    /**
     * Starts at 0 and is stored as a long.
     */
    @JvmStatic
    var launchCount: Long
        get() = YoModel.settings.getLong(LAUNCH_COUNT_KEY, 0L)
        set(value) {
            YoModel.settings.setLong(LAUNCH_COUNT_KEY, value)
        }

    /**
     * Kept as a raw long through readLong, unlike the text-formatted times, so one key must not be
     * written in both encodings.
     */
    @JvmStatic
    var newLandscapesCheckGmt: Long
        get() = YoModel.settings.readLong(NEW_LANDSCAPES_CHECK_GMT_KEY)
        set(value) {
            YoModel.settings.setLong(NEW_LANDSCAPES_CHECK_GMT_KEY, value)
        }

    /**
     * Stored as formatted text, like the pause and stop timestamps.
     */
    @JvmStatic
    var nextFilesPurgeGmt: Long
        get() = TimeUtil.parseTime(YoModel.settings.readString(NEXT_FILES_PURGE_GMT_KEY))
        set(value) {
            setString(NEXT_FILES_PURGE_GMT_KEY, TimeUtil.formatTime(value))
        }

    /**
     * Returns RU_CONFIG_FETCH_POLICY_ALL when the key is absent. The setter writes to the store
     * directly rather than through setString, so a null here does not take the key-removal path.
     */
    @JvmStatic
    var ruConfigFetchPolicy: String?
        get() = YoModel.settings.getString(RU_CONFIG_FETCH_POLICY_KEY, RU_CONFIG_FETCH_POLICY_ALL)
        set(value) {
            YoModel.settings.setString(RU_CONFIG_FETCH_POLICY_KEY, value)
        }

    /**
     * Raw long, like newLandscapesCheckGmt.
     */
    @JvmStatic
    var ruConfigLastDownloadGmt: Long
        get() = YoModel.settings.readLong(RU_CONFIG_LAST_DOWNLOAD_GMT_KEY)
        set(value) {
            YoModel.settings.setLong(RU_CONFIG_LAST_DOWNLOAD_GMT_KEY, value)
        }

    /** Where the root-domain config files are fetched from: [RU_CONFIG_URL] unless another server is set. */
    @JvmStatic
    var ruConfigUrl: String
        get() = YoModel.settings.readString(RU_CONFIG_URL_KEY) ?: RU_CONFIG_URL
        set(value) {
            setString(RU_CONFIG_URL_KEY, value)
        }

    /**
     * Starts at 0.
     */
    @JvmStatic
    var savedAuthorLandscapeCounter: Long
        get() = YoModel.settings.getLong(SAVED_AUTHOR_LANDSCAPE_COUNTER_KEY, 0L)
        set(value) {
            YoModel.settings.setLong(SAVED_AUTHOR_LANDSCAPE_COUNTER_KEY, value)
        }

    /**
     * Null clears the key through setString.
     */
    @JvmStatic
    var serverRootDomain: String?
        get() = YoModel.settings.readString(ROOT_DOMAIN_KEY)
        set(value) {
            setString(ROOT_DOMAIN_KEY, value)
        }


    /**
     * This is a key separate from serverRootDomain, and null clears it.
     */
    @JvmStatic
    var userRootDomain: String?
        get() = YoModel.settings.readString(USER_ROOT_DOMAIN_KEY)
        set(value) {
            setString(USER_ROOT_DOMAIN_KEY, value)
        }

    var lastHomeCountryCode: String?
        get() = YoModel.settings.getString(LAST_HOME_COUNTRY_CODE_KEY, null)
        set(value) {
            if (lastHomeCountryCode == value) return
            YoModel.settings.setString(LAST_HOME_COUNTRY_CODE_KEY, value)
        }
}
