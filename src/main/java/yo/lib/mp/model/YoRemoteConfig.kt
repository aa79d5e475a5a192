/*
 * Keeps app-wide values read from a remote config client and refetches them about once an hour.
 * start() creates the timer, pushes current values into YoModel, ServerAccess, WeatherManager and
 * GeneralSettings, and then either fetches at once or schedules the next fetch. createDownloadTask
 * connects the fetch task's start and finish signals to downloadStarted and downloadFinish. A
 * successful finish reapplies the values, activates the client and dispatches onChange, and every
 * finish reschedules while started. Attempt and success times are kept in YoModel.settings through
 * the companion properties, so the hourly throttle holds across restarts.
 */
package yo.lib.mp.model

import core.DebugFlags
import core.Logger
import network.ServerAccess
import platform.MpSystem
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.task.Task
import landscape.tasks.ErrorLog
import landscape.tasks.RemoteConfigClient
import time.TimeUtil
import time.Timer
import util.VersionUtil
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.weather.WeatherManager

/**
 * Holds the values fetched through the given RemoteConfigClient and refetches them on a timer
 * roughly every DOWNLOAD_INTERVAL_MS. Every getter calls check(isLoaded), so reading a value
 * before the host reports it loaded throws IllegalStateException.
 */
public class YoRemoteConfig(@JvmField var service: RemoteConfigClient) {
  /**
   * Nothing in this class sets this flag. Every getter checks it, and start() reads values through
   * updateYoModel, so it must already be true before start() is called.
   */
  public var isLoaded: Boolean = false
  /**
   * Set only by start(). downloadFinish reschedules only when this is true, so a fetch that
   * finishes before start() never touches the lateinit timer.
   */
  public var isStarted: Boolean = false
  /**
   * Set in downloadStarted and cleared in downloadFinish, so a non-null value means a fetch is in
   * flight. start() skips a new fetch while one is pending, but tickDownload only logs the
   * situation and fetches anyway.
   */
  private var pendingDownloadTask: Task? = null
  /**
   * Created in start(). scheduleNextDownloadTick must not run before then, or reading this
   * property throws.
   */
  private lateinit var nextDownloadTimer: Timer
  @JvmField
  public var onChange = SimpleSignal()
  /**
   * Kept in a field so start() adds a single listener instance to the timer's onTick.
   */
  private val tickDownloadTimer = object : EventListener<Timer> {
    override fun onEvent(value: Timer) {
      this@YoRemoteConfig.tickDownload()
    }
  }

  /**
   * Compares the version stored in the given parameter with the build version of the app.
   * A missing or empty value is treated as "0".
   */
  private fun compareParamWithBuildVersion(paramName: String): Int {
    // getString checks isLoaded, so this comparison throws until the config is loaded.
    var versionString: String? = this.getString(paramName)
    if (versionString == null) {
      versionString = "0"
    }

    if (versionString == "") {
      versionString = "0"
    }

    // On Android the value is read as an integer version code, and non-numeric text also falls
    // back to 0. For example, "500" against version code 480 gives a positive result.
    if (MpSystem.isAndroid()) {
      return (versionString.toLongOrNull() ?: 0L).compareTo(MpSystem.getVersionCode())
    } else {
      Logger.info("compareParamWithBuildVersion(), versionString=$versionString, MpSystem.buildVersion=" + MpSystem.getBuildVersion())
      return VersionUtil.compare(versionString, MpSystem.getBuildVersion())
    }
  }

  /**
   * Values are pushed to the model first, then the success time is stored, then the client is
   * activated, and listeners are notified last.
   */
  private fun downloadSuccess() {
    this.updateYoModel()
    downloadTimestamp = TimeUtil.nowGmt()
    this.service.activate()
    this.onChange.dispatch()
  }

  private fun scheduleNextDownloadTick() {
    // The delay is measured from the last attempt's start. An attempt 20 minutes ago gives 40
    // minutes, and with no recorded attempt (0) the delay is a full hour.
    val moment: Long = TimeUtil.nowGmt()
    var period: Long = DOWNLOAD_INTERVAL_MS
    val lastDownloadedAttemptTime: Long = YoRemoteConfig.Companion.downloadAttemptTimestamp
    if (lastDownloadedAttemptTime != 0L) {
      period = lastDownloadedAttemptTime + DOWNLOAD_INTERVAL_MS - moment
    }

    // The debug override is applied before the negative check, so it always yields 30 seconds.
    if (DEBUG_NO_CACHE) {
      period = 30000L
    }

    // An overdue fetch, such as an attempt 90 minutes ago, gives -30 minutes and is clamped to a
    // one-minute delay.
    if (period < 0L) {
      period = 60000L
    }

    this.nextDownloadTimer.delay = period
    // Stopping first restarts the countdown with the new delay, even if the timer was already
    // running.
    this.nextDownloadTimer.stop()
    this.nextDownloadTimer.start()
  }

  private fun startDownloadTask() {
    val task: Task = this.createDownloadTask()
    task.start()
  }

  /**
   * Called when the timer ticks. A still-pending task is reported but not cancelled, and a second
   * fetch starts anyway.
   */
  private fun tickDownload() {
    if (this.pendingDownloadTask != null) {
      ErrorLog.logException(java.lang.IllegalStateException("myPendingDownloadTask is not null"))
    }

    this.startDownloadTask()
  }

  /**
   * Runs from start() and after each successful fetch. Each getter it calls requires isLoaded.
   */
  private fun updateYoModel() {
    YoModel.locationManager.setTransientWeatherRadiusMeters(this.getLongParameter(YoRemoteConfig.TRANSIENT_WEATHER_RADIUS_METERS))
    ServerAccess.setLock(this.getServerAccessLock())
    WeatherManager.firstHomeProviderIsDefault = this.getBoolean(YoRemoteConfig.FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT)
    GeneralSettings.ruConfigFetchPolicy = this.getString(YoRemoteConfig.RU_CONFIG_FETCH_POLICY)
  }

  /**
   * The task is returned unstarted, with listeners already attached, and startDownloadTask starts
   * it. The client receives CACHE_EXPIRATION_SEC, or 0 when DEBUG_NO_CACHE is set.
   */
  public fun createDownloadTask(): Task {
    val cacheExpirationSec: Long = CACHE_EXPIRATION_SEC
    val delay: Long = if (DEBUG_NO_CACHE) 0L else cacheExpirationSec
    val task: Task = this.service.fetch(delay)
    task.onStartSignal.add {
      this@YoRemoteConfig.downloadStarted(task)
    }
    task.onFinishSignal.add {
      this@YoRemoteConfig.downloadFinish(task)
    }
    return task
  }

  /**
   * The pending task is cleared on both success and failure. A failed fetch applies nothing but is
   * still rescheduled, so the retry waits for the next computed delay.
   */
  public fun downloadFinish(task: Task) {
    this.pendingDownloadTask = null
    if (task.isSuccess()) {
      this.downloadSuccess()
    }

    if (this.isStarted) {
      this.scheduleNextDownloadTick()
    }
  }

  /**
   * The attempt time is stored when a fetch starts, not when it ends, so both the schedule and
   * isDownloadRequired measure from the start of the attempt.
   */
  public fun downloadStarted(pendingDownloadTask: Task) {
    val moment: Long = TimeUtil.nowGmt()
    val lastAttemptFetchTimestamp: Long = YoRemoteConfig.Companion.downloadAttemptTimestamp
    if (lastAttemptFetchTimestamp != 0L) {
      val lastAttemptFetchAge: Long = moment - lastAttemptFetchTimestamp
      // An attempt under 50 minutes after the previous one is logged, unless a debug flag is set.
      // For example, a 20-minute gap records lastFetchAge 20.0 in minutes.
      if (lastAttemptFetchAge > 0L && lastAttemptFetchAge < 3000000L && !YoRemoteConfig.Companion.DEBUG_NO_CACHE && !DebugFlags.isDebug) {
        ErrorLog.putFloat("lastFetchAge", lastAttemptFetchAge / 60000.0F)
        ErrorLog.logException(java.lang.RuntimeException("Remote config is fetched too much frequently"))
      }
    }

    YoRemoteConfig.Companion.downloadAttemptTimestamp = moment
    this.pendingDownloadTask = pendingDownloadTask
  }

  public fun getBoolean(key: String): Boolean {
    // check throws IllegalStateException while the config is not loaded. The same holds for
    // getLongParameter and getString.
    check(this.isLoaded)
    return this.service.getBoolean(key)
  }

  public fun getCanUnlockForRu(): Boolean {
    return this.getBoolean(CAN_UNLOCK_FOR_RU)
  }

  /**
   * The discount is 0 when no sale is available. When YoModel.isRustore is true, an active promo
   * gives a fixed 40, otherwise the store-specific percent is used if it is non-zero. Otherwise
   * the subscription or the general percent is used, chosen by isSubscriptionPowered. The Long is
   * truncated with toInt.
   */
  public fun getDiscountPercent(): Int {
    var discount: Long = 0L
    val licenseManager: LicenseManager = YoModel.licenseManager
    if (!YoModel.isSaleAvailable) {
      return discount.toInt()
    }

    if (YoModel.isRustore) {
      if (this.isRustorePromoEvent()) {
        return 40
      }

      discount = this.getLongParameter(RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT)
      if (discount != 0L) {
        return discount.toInt()
      }
    }

    return this.getLongParameter(if (licenseManager.isSubscriptionPowered) SUBSCRIPTION_DISCOUNT_PERCENT else "discount_percent").toInt()
  }

  public fun getForecaRadarBaseUrl(): String {
    // checkNotNull throws IllegalStateException when the key is missing. The host text is then
    // replaced case-sensitively with YoModel.rootDomain.
    val url: String = checkNotNull(this.getString(FORECA_RADAR_BASE_URL))
    return url.replace("weather-app.example", YoModel.rootDomain, false)
  }

  public fun getLongParameter(key: String): Long {
    check(this.isLoaded)
    return this.service.getLong(key)
  }

  public fun getMedMaskPercent(): Float {
    // Long-by-Float division, clamped to the range 0 to 1. For example, 150 gives 1.0 and -10
    // gives 0.0.
    val percent: Float = this.getLongParameter(MED_MASK_PERCENT) / 100.0F
    return Math.min(1.0F, Math.max(0.0F, percent))
  }

  public fun getReleaseVersionCode(): Long {
    return this.getLongParameter(RELEASE_VERSION_CODE)
  }

  public fun getRustorePromoEventId(): String {
    // A missing id comes back as an empty string.
    return this.getString(RUSTORE_PROMO_EVENT_ID) ?: ""
  }

  /**
   * The lock is on when the flag is set or when the stored version is above the build. For
   * example, 500 against build 480 locks access.
   */
  public fun getServerAccessLock(): Boolean {
    return this.getBoolean(INTERNET_ACCESS_LOCK) || this.compareParamWithBuildVersion(INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE) > 0
  }

  public fun getString(key: String): String? {
    check(this.isLoaded)
    val value: String? = this.service.getString(key)
    // Only the monthly SKU key, with that exact value, for the Store.HUAWEI store is rewritten.
    // Every other key and value passes through unchanged.
    return if (YoRemoteConfig.MONTH_SKU == key && "unlimited_monthly" == value && YoModel.store == Store.HUAWEI)
      "unlimited_monthly_fixed"
    else
      value
  }

  /**
   * downloadTimestamp is written only on success, so this reports whether any fetch has ever
   * succeeded, not whether one was attempted.
   */
  public fun getWasDownloaded(): Boolean {
    return !TimeUtil.isUndefined(YoRemoteConfig.Companion.downloadTimestamp)
  }

  /**
   * Only "current" and "forecast" are accepted, and the suffix is appended to form the key, for
   * example "current_download_on_user_entrance_timeout_sec". Outside debug, anything under 300
   * seconds, including -1, is logged and returns -1. Otherwise seconds become milliseconds, so 600
   * gives 600000, and -1 stays -1.
   */
  public fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long {
    if ("current" != requestId && "forecast" != requestId) {
      ErrorLog.putString("requestId", requestId)
      throw IllegalStateException("Unexpected requestId")
    }

    val timeoutSec: Long = this.getLongParameter(requestId + POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC)
    if (timeoutSec < 300L && !DebugFlags.isDebug) {
      ErrorLog.putLong("timeoutSec", timeoutSec)
      ErrorLog.logException(java.lang.IllegalStateException("timeoutSec is less than expected, skipped"))
      return -1L
    } else {
      return if (timeoutSec != -1L) 1000 * timeoutSec else -1L
    }
  }

  public fun isAggressiveBackgroundDownloadAllowed(): Boolean {
    // The parameter is read before the platform check, so this throws on every platform until the
    // config is loaded.
    val forbiddenSinceApi: Long = this.getLongParameter(AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API)
    if (!MpSystem.isAndroid()) {
      return true
    } else {
      // Below the stored API level, aggressive download is allowed. For example, a limit of 31
      // with API 30 gives true.
      val versionCode: Int = MpSystem.getApiLevel()
      return versionCode < forbiddenSinceApi
    }
  }

  /**
   * With no successful fetch ever, this returns true. Otherwise an attempt within the last hour
   * returns false unless DEBUG_NO_CACHE is set, and a recorded attempt time of 0 falls through to
   * true.
   */
  public fun isDownloadRequired(): Boolean {
    if (!this.getWasDownloaded()) {
      return true
    }

    val lastDownloadedAttemptTime: Long = YoRemoteConfig.Companion.downloadAttemptTimestamp
    if (lastDownloadedAttemptTime != 0L) {
      val moment: Long = TimeUtil.nowGmt()
      if (moment - lastDownloadedAttemptTime <= 3600000L && !YoRemoteConfig.Companion.DEBUG_NO_CACHE) {
        return false
      }
    }

    return true
  }

  public fun isHttpsBroken(): Boolean {
    if (!MpSystem.isAndroid()) {
      return false
    } else {
      // On Android, HTTPS counts as broken below the stored API level. For example, 24 with API 23
      // gives true.
      val forbiddenSinceApi: Long = this.getLongParameter(HTTPS_STABLE_SINCE_ANDROID_API)
      val versionCode: Int = MpSystem.getApiLevel()
      return versionCode < forbiddenSinceApi
    }
  }

  public fun isMandatoryUpdateRequired(): Boolean {
    return MpSystem.getVersionCode() < this.getLongParameter(MANDATORY_VERSION_CODE)
  }

  public fun isNewReleaseAvailable(): Boolean {
    return MpSystem.getVersionCode() < this.getReleaseVersionCode()
  }

  public fun isProviderLimitedInBackground(name: String?): Boolean {
    // A missing list means no provider is limited. "all" limits every name, including null.
    val list: String = this.getString(LIMIT_BACKGROUND_WEATHER) ?: return false
    if ("all" == list) {
      return true
    } else if (name == null) {
      return false
    } else {
      // The separator is an escaped pipe because it is used as a regex. Each item is matched as a
      // prefix of the name, so "a|b" limits "bx". An empty list splits into one empty item, which
      // every non-null name starts with.
      val items: Array<String> = list.split(Regex(LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX)).toTypedArray()

      for (item in items) {
        if (name.startsWith(item)) {
          return true
        }
      }

      return false
    }
  }

  public fun isRustorePromoEvent(): Boolean {
    if (!YoModel.isRustore) {
      return false
    } else if (!this.getBoolean(RUSTORE_PROMO_EVENT_ENABLED)) {
      return false
    } else {
      // Both the current moment and the parsed start date are local times, so the window follows
      // the device's clock and zone.
      val moment: Long = TimeUtil.nowLocal()
      val startMoment: Long = TimeUtil.parseLocalDate(this.getString(RUSTORE_PROMO_EVENT_START_LOCAL_DATE))
      if (TimeUtil.isUndefined(startMoment)) {
        return false
      } else if (startMoment > moment) {
        return false
      } else {
        val dayCount: Long = this.getLongParameter(RUSTORE_PROMO_EVENT_DAY_COUNT)
        if (dayCount <= 0L) {
          return false
        } else {
          // The window runs from the start, inclusive, to start plus dayCount days, exclusive. For
          // example, a dayCount of 3 covers 72 hours.
          return moment < startMoment + dayCount * 86400000L
        }
      }
    }
  }

  public fun requireString(key: String): String {
    // Throws IllegalStateException when the key has no value.
    return checkNotNull(this.getString(key))
  }

  /**
   * A new timer is created on every call. When a fetch is already pending, start() returns without
   * scheduling, and that fetch's downloadFinish schedules the next tick because isStarted is now
   * true.
   */
  public fun start() {
    this.isStarted = true
    this.nextDownloadTimer = Timer(3600000L, 1)
    this.nextDownloadTimer.onTick.add(this.tickDownloadTimer)
    this.updateYoModel()
    if (this.isDownloadRequired()) {
      if (this.pendingDownloadTask != null) {
        return
      }

      this.startDownloadTask()
    } else {
      this.scheduleNextDownloadTick()
    }
  }

  public fun toShowPostSplashInterstitial(): Boolean {
    // Both the flag and the session count threshold must hold.
    return this.getBoolean(YoRemoteConfig.POST_SPLASH_INTERSTITIAL) && GeneralSettings.activitySessionCount >= this.getLongParameter(YoRemoteConfig.PSI_MINIMAL_LAUNCH_COUNT)
  }

  public companion object {
    @JvmField
    public var DEBUG_NO_CACHE: Boolean = false
    public const val CAN_UNLOCK_FOR_RU: String = "can_unlock_for_ru"
    public const val LOCATION_ONBOARDING: String = "location_onboarding"
    public const val WALLPAPER_FULL_SCREEN_DEFAULT: String = "wallpaper_full_screen_default"
    public const val RU_ADS: String = "ru_ads"
    public const val IS_RUSSIA: String = "is_russia"
    public const val IS_BELARUS: String = "is_belarus"
    public const val INTERSTITIAL_MINIMAL_LAUNCH_COUNT: String = "interstitial_minimal_launch_count"
    public const val INTERSTITIAL_FIRST_SKIP_COUNT: String = "interstitial_first_skip_count"
    public const val INTERSTITIAL_TIMEOUT_SEC: String = "interstitial_timeout_sec"
    public const val PSI_MINIMAL_LAUNCH_COUNT: String = "psi_minimal_launch_count"
    public const val PSI_LOAD_TIMEOUT_SEC: String = "psi_load_timeout_sec"
    public const val PSI_DISPLAY_TIMEOUT_SEC: String = "psi_display_timeout_sec"
    public const val PSI_BUY_UNLIMITED_TIMEOUT_SEC: String = "psi_buy_unlimited_timeout_sec"
    public const val RU_AD_PROVIDERS: String = "ru_ad_providers"
    public const val RU_CONFIG_FETCH_POLICY: String = "ru_config_fetch_policy"
    public const val POST_SPLASH_INTERSTITIAL: String = "post_splash_interstitial"
    public const val EXIT_AD_MINIMAL_LAUNCH_COUNT: String = "exit_ad_minimal_launch_count"
    public const val EXIT_AD_HIDE_CHECKBOX_LAUNCH_COUNT: String = "exit_ad_hide_checkbox_launch_count"
    public const val EXIT_AD_SHOW_AGAIN_CHECKBOX: String = "exit_ad_show_again_checkbox"
    public const val PAYMENT_IS_BACK_RU: String = "payment_is_back_ru"
    public const val SALE_YEAR_SKU: String = "sale_year_sku"
    public const val MONTH_SKU: String = "month_sku"
    public const val YEAR_SKU: String = "year_sku"
    public const val SHOW_DISTRICT_IN_HEADER: String = "show_region_in_header"
    public const val PURGE_APPDATA: String = "purge_appdata"
    public const val ROOT_DOMAIN: String = "root_domain"
    public const val OVERFLOW_NOTIFICATION_TEXT: String = "overflow_notification_text"
    public const val OVERFLOW_NOTIFICATION_NOT_AD: String = "overflow_notification_not_ad"
    public const val OVERFLOW_NOTIFICATION_URL: String = "overflow_notification_url"
    public const val POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC: String = "_download_on_user_entrance_timeout_sec"
    public const val INTERNET_ACCESS_LOCK: String = "internet_access_lock"
    public const val INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE: String = "internet_access_lock_before_version_code"
    public const val RELEASE_VERSION_CODE: String = "release_version_code"
    public const val MANDATORY_VERSION_CODE: String = "mandatory_version_code"
    public const val FULL_VERSION_PRICE: String = "full_version_price"
    /**
     * One hour. It is used as the fetch spacing and as the skip window in isDownloadRequired.
     */
    public const val DOWNLOAD_INTERVAL_MS: Long = 3600000L
    /**
     * 3300 seconds is 55 minutes, shorter than DOWNLOAD_INTERVAL_MS.
     */
    public val CACHE_EXPIRATION_SEC: Long = Math.max(0L, 3300L)
    public const val IN_APP_REVIEWS: String = "in_app_reviews"
    private const val LIMIT_BACKGROUND_WEATHER: String = "limit_background_weather"
    public const val LIMIT_BACKGROUND_WEATHER_DELAY_MS: String = "limit_background_weather_delay_ms"
    public const val TEMPERATURE_LEAP_THRESHOLD: String = "temperature_leap_threshold"
    public const val RAIN_NOTIFICATION_CHECKS_WEATHER: String = "rain_notification_checks_weather"
    public const val TRANSIENT_WEATHER_RADIUS_METERS: String = "transient_weather_radius_meters"
    public const val AD_SET_LOCATION: String = "ad_set_location"
    public const val PHOTO_LANDSCAPE_MAGIC_PARALLAX: String = "photo_landscape_magic_parallax"
    public const val YANDEX_NATIVE_POPUP_ID: String = "yandex_native_popup_id"
    public const val YANDEX_BANNER_ID: String = "yandex_banner_id"
    public const val YANDEX_BANNER_RADAR_ID: String = "yandex_banner_radar_id"
    public const val YANDEX_REWARDED_VIDEO_ID: String = "yandex_rewarded_video_id"
    public const val SCHEDULE_DOWNLOADS_WHEN_FOREGROUND_SERVICE_2: String = "schedule_downloads_when_foreground_service_2"
    public const val JOB_CONTROLLER_UPDATE_INTERVAL_MINUTES: String = "job_controller_update_interval_minutes"
    public const val RADAR_LOAD_CAPS_ON_MAIN_WINDOW_OPEN: String = "radar_load_caps_on_main_window_open"
    public const val RADAR_CAPABILITIES_EXPIRED_TIMEOUT_MIN: String = "radar_capabilities_expired_timeout_min"
    public const val RADAR_LOAD_HIGH_RES_TILES: String = "radar_load_high_res_tiles"
    public const val RADAR_PRELOAD_FRAME_COUNT: String = "radar_preload_frame_count"
    public const val FORECA_RADAR_ENABLED: String = "foreca_radar_enabled"
    public const val FORECA_RADAR_US_ENABLED: String = "foreca_radar_us_enabled"
    public const val FORECA_RADAR_LOGIN: String = "network_id_new"
    public const val FORECA_RADAR_PASSWORD: String = "content_provider_id_new"
    private const val FORECA_RADAR_BASE_URL: String = "foreca_radar_base_url"
    public const val SHOW_RADAR_BUTTON: String = "show_radar_button"
    public const val SHOW_WEATHER_IN_LOCATION_SEARCH: String = "show_weather_in_location_search"
    public const val FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT: String = "first_home_weather_provider_is_default"
    public const val HIDE_LANDSCAPE_BANNER: String = "hide_landscape_banner"
    public const val FILLWORDS_SHOW_MENU_ITEM: String = "fillwords_show_menu_item"
    public const val SBER_PUBLISH_URL: String = "sber_publish_url"
    public const val RUSTORE_PROMO_EVENT_AUTHORED_LANDSCAPE: String = "rustore_authored_landscape"
    public const val RUSTORE_PROMO_EVENT_ENABLED: String = "rustore_promo_event_enabled"
    public const val RUSTORE_PROMO_EVENT_ID: String = "rustore_promo_event_id"
    public const val RUSTORE_PROMO_EVENT_START_LOCAL_DATE: String = "rustore_promo_event_start_local_date"
    public const val RUSTORE_PROMO_EVENT_DAY_COUNT: String = "rustore_promo_event_day_count"
    public const val MED_MASK_PERCENT: String = "med_mask_percent"
    public const val POLICY_ALWAYS: String = "always"
    public const val POLICY_CONDITION: String = "condition"
    public const val SIMPLE_BANNER_POLICY: String = "simple_banner_policy"
    public const val FIVE_STAR_TRICK: String = "five_star_trick"
    public const val FIVE_STAR_TRICK_MIN_STARS: String = "five_star_trick_min_stars"
    public const val HTTPS_STABLE_SINCE_ANDROID_API: String = "https_stable_since_android_api"
    public const val DISABLE_JOB_CONTROLLER_IF_AGGRESSIVE_BACKGROUND_DOWNLOAD_ALLOWED: String = "disable_job_controller_if_aggressive_background_download_allowed"
    public const val AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API: String = "aggressive_background_download_forbidden_since_android_api"
    private const val DISCOUNT_PERCENT: String = "discount_percent"
    private const val SUBSCRIPTION_DISCOUNT_PERCENT: String = "subscription_discount_percent"
    private const val RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT: String = "rustore_subscription_discount_percent"
    private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL: String = "all"
    private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX: String = "\\|"

    /**
     * Stored as formatted text in the settings and parsed again on every read, so the value
     * survives restarts. Callers treat 0 as no recorded attempt.
     */
    public var downloadAttemptTimestamp: Long
      set(value) {
        YoModel.settings.setString("remoteConfigDownloadAttemptTimestamp", TimeUtil.formatTime(value))
      }
      get() {
        return TimeUtil.parseTime(YoModel.settings.readString("remoteConfigDownloadAttemptTimestamp"))
      }


    /**
     * Written only by downloadSuccess. getWasDownloaded tests it with TimeUtil.isUndefined.
     */
    public var downloadTimestamp: Long
      set(value) {
        YoModel.settings.setString("remoteConfigDownloadTimestamp", TimeUtil.formatTime(value))
      }
      get() {
        return TimeUtil.parseTime(YoModel.settings.readString("remoteConfigDownloadTimestamp"))
      }


    @JvmStatic
    public fun resetLastDownloadAttemptTimestamp() {
      // Writes 0, which downloadStarted, scheduleNextDownloadTick and isDownloadRequired treat as
      // no previous attempt. The next schedule then uses the full interval, and the hourly skip no
      // longer applies.
      YoRemoteConfig.Companion.downloadAttemptTimestamp = 0L
    }
  }
}
