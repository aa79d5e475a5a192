/*
 * Holds the app-wide model: it creates the shared managers and repositories once, works out which
 * features are available from the store, edition and platform, and starts everything. Startup runs
 * through a LoadTask, which buildAsyncAccess wraps. The task loads locations, landscapes, locale,
 * options and remote config, then adds a finishing step. That step handles first launch, sets up
 * networking and servers, and adds migrations. Most feature flags read the mutable store field, so
 * they reflect whatever store was set before the read. remoteConfig and options are lateinit and
 * are only read after an initialization check.
 */
package yo.lib.mp.model

import analytics.Analytics
import b6.AsyncAccess
import core.DebugFlags
import core.Logger
import g6.BillingService
import kotlin.random.Random
import locale.ErrorFactory
import migration.MigrationController
import n7.Settings
import platform.MpSystem
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.UnitSystemOptions
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather

object YoModel {
    @JvmField
    val SUPPORTED_LANGUAGES =
        arrayOf(
            "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu",
            "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no",
            "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja",
            "ko", "chs", "cht", "vi", "be", "he", "hy", "uz",
        )
    const val SERVER_CLIENT_ID = "android"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val BETA_SERVER_NAME = "beta"
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"
    const val LOCATION_BETA_SERVER_NAME = "beta-location"
    /**
     * Used as the fallback root domain. A server-stored domain equal to this value is treated as
     * unset, so remote config can still override it.
     */
    const val ORIGINAL_ROOT_DOMAIN = "weatherapp.example"

    @JvmStatic
    val settings: Settings = Settings
    /**
     * Set only through the billingService setter. It stays null until then, and start() skips it
     * with a safe call.
     */
    var billingController: BillingController? = null

    val locationManager = LocationManager()

    val landscapeManager = LandscapeManager()

    val licenseManager = LicenseManager()
    lateinit var remoteConfig: YoRemoteConfig
    /**
     * Cleared to null in LoadTask.doAfterFinish. After loading finishes, buildAsyncAccess passes
     * null to addOrNot.
     */
    var loadTask: LoadTask? = LoadTask()

    @JvmField
    val landscapeRepo = LandscapeRepository()

    val showcaseRepo: LandscapeShowcaseRepository = LandscapeShowcaseRepository()

    val appdataRepo = AppdataRepository()

    val weatherResponseMonitor = WeatherResponseMonitor()

    val saveWatcher = YoModelSaveWatcher()

    @JvmField
    val billingModel = BillingModel()

    @JvmField
    var debugWeather: MomentWeather = MomentWeather()

    val radar = YoRadar()

    @JvmField
    val ad = YoAdvertising()

    /**
     * Assigned in LoadTask.doInit when isOptions is true and no instance exists yet. Reading it
     * earlier throws, so use optionsOrNull instead.
     */
    lateinit var options: Options

    /** The options, once created. */
    val optionsOrNull: Options?
        get() = if (::options.isInitialized) options else null

    @JvmStatic
    val isFree: Boolean
        get() = edition == Edition.FREE

    @JvmStatic
    val isAppUpdateAvailable: Boolean
        get() = store === Store.PLAY_STORE || store === Store.HUAWEI || isRustore

    @JvmStatic
    val isUserAuthAvailable: Boolean
        get() = !isSberDevice && !MpSystem.isTv()

    @JvmStatic
    val isWallpaperAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !MpSystem.isTv()

    @JvmStatic
    val isRateAvailable: Boolean
        get() = !isSberDevice

    @JvmStatic
    val isMapAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !MpSystem.isTv()

    @JvmStatic
    val isParallaxAvailable: Boolean
        get() = !isSberDevice

    @JvmStatic
    val isAuthorLandscapesSupported: Boolean
        get() = !isSberDevice

    @JvmStatic
    val isShareAvailable: Boolean
        get() = !isSberDevice && !MpSystem.isTv()

    @JvmStatic
    val isEmailAvailable: Boolean
        get() = !isSberDevice && !MpSystem.isWeb()

    @JvmStatic
    val isLandscapeLockingEnabled: Boolean
        get() = !isSberDevice && store != Store.RUSTORE_TV && !MpSystem.isTv()

    @JvmStatic
    val isSaleAvailable: Boolean
        get() = !isSberDevice && !MpSystem.isTv() && store != Store.APPBAZAR

    @JvmStatic
    val isAdsAvailable: Boolean
        get() = !isSberDevice && !MpSystem.isTv()

    @JvmStatic
    val isAlarmClockSupported: Boolean
        get() = !MpSystem.isTv()

    /**
     * Picks the domain in priority order: the user domain, then the server domain unless it equals
     * ORIGINAL_ROOT_DOMAIN, then the remote config value, then ORIGINAL_ROOT_DOMAIN. Example: the
     * user domain is null, the server domain is "weatherapp.example" and remote config gives
     * "a.example". The server domain counts as null, so the result is "a.example".
     */
    @JvmStatic
    val rootDomain: String
        get() {
            val serverRootDomain = GeneralSettings.serverRootDomain
            val serverDomain =
                if (serverRootDomain == ORIGINAL_ROOT_DOMAIN) null else serverRootDomain
            // Remote config is lateinit, so it is only queried once it has been assigned.
            val remoteDomain = if (haveRemoteConfig) remoteConfig.getString(YoRemoteConfig.ROOT_DOMAIN) else null
            val userDomain = GeneralSettings.userRootDomain
            return userDomain
                ?: if (serverDomain == null) if (remoteDomain == null) ORIGINAL_ROOT_DOMAIN else remoteDomain else serverDomain
        }

    @JvmStatic
    val areWidgetsAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !MpSystem.isTv()

    @JvmStatic
    val areNotificationsAvailable: Boolean
        get() = !isSberDevice && !MpSystem.isTv()

    @JvmStatic
    val areAlertsSupported: Boolean
        get() = !MpSystem.isTv()

    @JvmStatic
    val isDaydreamAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !MpSystem.isTv()
    /**
     * Sber stores switch off most features below, and force full-screen activities.
     */
    val isSberDevice: Boolean
        get() = store === Store.SBER || store === Store.SBER_PORTAL
    val isRussianStore: Boolean
        get() = isRustore || store === Store.RUMARKET || store == Store.NASHSTORE || store == Store.APPBAZAR || isSberDevice

    @JvmStatic
    val toForceFullScreenActivities: Boolean
        get() = isSberDevice

    @JvmStatic
    val toAvoidStoreLinking: Boolean
        get() = isSberDevice || store === Store.APPLAND

    val isRustore: Boolean
        get() = store === Store.RUSTORE || store === Store.RUSTORE_TV
    /**
     * Returns early when the value is unchanged, so updateUnlimited runs only on a real edition
     * change.
     */
    var edition: Edition = Edition.FREE
        set(value) {
            if (field == value) return
            field = value
            licenseManager.updateUnlimited()
        }
    val haveRemoteConfig: Boolean
        get() = ::remoteConfig.isInitialized
    /**
     * Can be reassigned to swap the disk storage used for landscapes. The default is the
     * file-based repository.
     */
    var landscapeDiskRepository: LandscapeDiskRepository = LandscapeFileRepository()

    @JvmStatic
    val SAVE_AUTHORED_LANDSCAPE_TO_FILES_FIRST: Boolean
        get() = DebugFlags.isDebug

    @JvmField
    var debugSeasonId: String? = null

    @JvmField
    var store: Store = Store.PLAY_STORE

    // Only creates the billing controller, the service itself is not kept
    var billingService: BillingService? = null
        set(value) {
            checkNotNull(value)
            check(billingController == null)
            billingController = BillingController(value)
        }

    /**
     * Throws IllegalStateException if billingService was never assigned.
     */
    fun requireBillingController(): BillingController {
        return checkNotNull(billingController)
    }

    @JvmStatic
    fun buildAsyncAccess(): AsyncAccess {
        val composite = CompositeTask().apply { addOrNot(loadTask) }
        return AsyncAccess(composite)
    }

    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
        billingController?.start()
        weatherResponseMonitor.start()
        licenseManager.start()
        // Remote config is optional, so it is started only if it was assigned.
        if (::remoteConfig.isInitialized) {
            remoteConfig.start()
        }
    }

    /**
     * Each of the four names has a one-in-four chance. For example, 0.6 is not below 0.5 but is
     * below 0.75, so it gives android4; any value of 0.75 or more gives android1.
     */
    private fun randomiseYoServerName(): String {
        val random: Double = Random.nextDouble()
        if (random < 0.25) {
            return SERVER_NAME2
        }
        if (random < 0.5) {
            return SERVER_NAME3
        }
        if (random < 0.75) {
            return SERVER_NAME4
        }
        return SERVER_NAME1
    }

    /**
     * Picks either location server with equal odds.
     */
    private fun randomiseLocationServerName(): String {
        val random: Double = Random.nextDouble()

        return if (random < 0.5) {
            LOCATION_SERVER_NAME1
        } else {
            LOCATION_SERVER_NAME2
        }
    }

    /**
     * Sets the server name in order: random first, then the beta name if beta, then fixed test
     * values on a debug TV, and last a beta-only DebugOptions override. It then fills the shared
     * request params, and LandscapeServer takes a copy of them. Finally it picks the location
     * server and builds the appdata URL.
     */
    fun initYoServers() {
        // With no stored client id, an empty string is sent.
        var clientId = GeneralSettings.clientId ?: ""
        val isBeta = DebugFlags.isBeta
        var serverName: String = randomiseYoServerName()
        if (isBeta) {
            serverName = BETA_SERVER_NAME
        }
        if (MpSystem.isTv() && DebugFlags.isDebug) {
            serverName = "mobile1"
            clientId = "testuser"
        }
        if (DebugFlags.isBeta) {
            DebugOptions.yoServerName?.let { serverName = it }
        }
        YoServer.instantiate(serverName, clientId)
        YoServer.version = 4
        val params = YoServer.params
        params.put("client", SERVER_CLIENT_ID)
        val version = MpSystem.getBuildVersion()
        params.put("build", version)
        // Huawei builds add an "hms" key with a null value.
        if (store === Store.HUAWEI) {
            params.put("hms", null)
        }
        LandscapeServer.defaultParams = params.copy()

        // setup location servers
        var locationServerName = randomiseLocationServerName()
        // A build that is both beta and debug keeps the random location server.
        if (DebugFlags.isBeta && !DebugFlags.isDebug) {
            locationServerName = LOCATION_BETA_SERVER_NAME
        }
        YoServer.locationServerName = locationServerName

        // Built from rootDomain, so the appdata URL follows whichever domain source wins when this
        // runs.
        AppdataFileDownloadTask.serverUrl = YoServer.SCHEME + "appdata." + rootDomain
    }

    /**
     * The is* flags choose which loads run. They are read in doInit and again in the finish step,
     * so set them before the task starts.
     */
    class LoadTask : CompositeTask() {
        var isRemoteConfig: Boolean = true

        var isLocale: Boolean = true

        var isOptions: Boolean = true

        var isLocations: Boolean = true

        var isLandscapes: Boolean = true
        /**
         * Drops the singleton reference so later buildAsyncAccess calls no longer include this
         * task.
         */
        override fun doAfterFinish() {
            loadTask = null
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            // Runs after the base finish handling.
            licenseManager.updateUserOrigin()
        }

        override fun doInit() {
            Logger.info("LoadTask.doInit()")
            // Startup loading cannot be cancelled once begun.
            isCancellable = false
            // Only the free edition links the license manager to the billing model.
            if (isFree) {
                licenseManager.billingModel = billingModel
            }
            add(
                CallbackTask {
                    Logger.info("launchCount=${settings.readValue("launchCount")}")
                },
                false,
                "successive"
            )
            if (isLocations) {
                val task = locationManager.getLoadTask()
                addOrNot(task, true)
            }
            if (isLandscapes) {
                val task = landscapeRepo.getLoadTask()
                addOrNot(task)
            }
            if (isLocale) {
                val task = ErrorFactory.loadTask
                addOrNot(task, true)
            }
            if (isOptions) {
                // Reuses an existing Options instance, so later LoadTasks reload the same object.
                if (!YoModel::options.isInitialized) {
                    options = Options()
                }
                val task = options.loadTask
                addOrNot(task)
            }
            if (isRemoteConfig) {
                val locator = YoModelHelper.getRemoteConfigDefaultsXmlLocator()
                add(RemoteConfigLoadTask(locator), true)
            }
            // Added last, so it follows the tasks added above.
            add(getFinishTask(), false, "successive")
        }

        private fun getFinishTask(): CallbackTask {
            val result = CallbackTask {
                // Landscape JSON is read only if the landscape load was included.
                if (isLandscapes) {
                    landscapeManager.readJson()
                }

                // A missing installVersion marks first launch. handleFirstLaunch then records it,
                // so this branch runs once per install.
                if (GeneralOptions.installVersion == null) {
                    handleFirstLaunch()
                }

                YoModelHelper.initNetworking()
                initYoServers()

                // On a debug TV this overwrites client and build in the shared params. It runs
                // after LandscapeServer.defaultParams was taken in initYoServers.
                if (MpSystem.isTv() && DebugFlags.isDebug) {
                    DebugFlags.isTvTestMode = true
                    val params = YoServer.params
                    params.put("client", SERVER_CLIENT_ID)
                    params.put("build", "2.31.3")
                    Logger.info("params.client=" + params.get("client"))
                }

                // One-time upgrades of what an older install left, once options and locations are
                // loaded.
                MigrationController().addMigrationTasks(this@LoadTask)
            }
            return result
        }

        private fun handleFirstLaunch() {
            val installVersion = MpSystem.getBuildVersion()
            GeneralOptions.installVersion = installVersion
            // The version code is narrowed to Int before it is stored.
            GeneralOptions.installVersionCode = MpSystem.getVersionCode().toInt()
            firstLaunchInitUnitSystem()
            Analytics.logEvent("host_first_launch", null)
        }

        private fun firstLaunchInitUnitSystem() {
            val unitSystem = UnitSystemOptions.findDefaultUnitSystem()
            UnitSystemOptions.selectUnitSystem(unitSystem)
            // Invalidates options after changing the unit system so the new selection is picked
            // up.
            options.invalidate()
        }
    }
}
