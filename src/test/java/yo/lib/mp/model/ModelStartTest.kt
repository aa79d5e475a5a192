/*
 * Tests the model after startModel runs in setUp and before settleModel runs in tearDown. The
 * areas covered are loaded options, the started remote config and location manager, and the chosen
 * servers. Features are checked as they follow store, edition and UI mode, and the root-domain
 * sources are checked in priority order. Remote-config defaults, clamping and the hourly refetch
 * are covered, as are server URL formats. The licence manager is checked for purchases, the trial
 * window, sale rules and user-origin detection. Remote values are changed with fetchRemoteConfig,
 * and store or edition changes are read back at once.
 */
package yo.lib.mp.model

import analytics.Analytics
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import app.App
import core.AppContext
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import time.TimeUtil
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.ServerLocationInfo
import java.util.concurrent.TimeUnit
import network.ServerAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import platform.MpSystem
import server.LoopbackServers
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class ModelStartTest {
    @Before
    fun setUp() = startModel()

    @After
    fun tearDown() = settleModel()

    @Test
    fun appLoadsAndStartsTheModel() {
        // No load task is left pending once start has completed.
        assertEquals(null, YoModel.loadTask)
        assertTrue(YoModel.options.isLoaded)
        // Start stores the running build version as the install version and logs the first-launch
        // event.
        assertEquals(MpSystem.getBuildVersion(), GeneralOptions.installVersion)
        assertTrue("host_first_launch" in Analytics.events)
        // assertSame requires the licence manager to hold the model's own billing model instance.
        assertSame(YoModel.billingModel, YoModel.licenseManager.billingModel)
        assertTrue(YoModel.remoteConfig.isLoaded && YoModel.remoteConfig.isStarted && YoModel.locationManager.isStarted)
        // Server names come from fixed sets, so only membership is checked.
        assertTrue(YoServer.serverName in listOf("android1", "android2", "android3", "android4"))
        assertTrue(YoServer.locationServerName in listOf("location1", "location2"))
        assertEquals("android", LandscapeServer.defaultParams.get("client"))
        var ready = false
        App.whenReady { ready = true }
        // whenReady ran its callback before returning, because the app was already ready.
        assertTrue(ready)
    }

    @Test
    fun featuresFollowStoreEditionAndPlatform() {
        // Each store change is read back straight away; this store turns off sale, map and rating
        // and avoids store linking.
        YoModel.store = Store.SBER
        assertFalse(YoModel.isSaleAvailable || YoModel.isMapAvailable || YoModel.isRateAvailable)
        assertTrue(YoModel.toAvoidStoreLinking && YoModel.isRussianStore)
        YoModel.store = Store.AMAZON
        assertFalse(YoModel.areWidgetsAvailable || YoModel.isAppUpdateAvailable)
        assertTrue(YoModel.isSaleAvailable && YoModel.isShareAvailable)
        YoModel.store = Store.RUSTORE_TV
        assertFalse(YoModel.isLandscapeLockingEnabled)
        YoModel.store = Store.PLAY_STORE
        val uiMode = AppContext.getContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // A television UI mode turns off ads, user sign-in and alerts on the store set just above.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertFalse(YoModel.isAdsAvailable || YoModel.isUserAuthAvailable || YoModel.areAlertsSupported)
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        assertTrue(YoModel.isAdsAvailable && YoModel.isFree)
        YoModel.edition = Edition.UNLIMITED
        assertTrue(YoModel.licenseManager.isUnlimited)
        YoModel.edition = Edition.FREE
        // On the free edition, the unlimited state follows the billing subscription.
        assertEquals(YoModel.billingModel.isUnlimitedSubscribed, YoModel.licenseManager.isUnlimited)
    }

    @Test
    fun rootDomainIsTheUsersThenTheServersThenTheRemoteOne() {
        GeneralSettings.userRootDomain = null
        GeneralSettings.serverRootDomain = YoModel.ORIGINAL_ROOT_DOMAIN
        assertEquals(YoModel.ORIGINAL_ROOT_DOMAIN, YoModel.rootDomain)
        // The user domain points at the loopback domain while remote config is fetched through it.
        GeneralSettings.userRootDomain = LoopbackServers.rootDomain
        // The providers come as a pipe-separated list; below, owm2 counts as limited through the
        // listed owm, while metar does not.
        fetchRemoteConfig("root_domain" to "remote.test", "internet_access_lock" to "true", "limit_background_weather" to "foreca|owm")
        assertTrue(ServerAccess.isLocked)
        assertTrue(YoModel.remoteConfig.isProviderLimitedInBackground("owm2") && !YoModel.remoteConfig.isProviderLimitedInBackground("metar"))
        GeneralSettings.userRootDomain = null
        assertEquals("remote.test", YoModel.rootDomain)
        GeneralSettings.serverRootDomain = "server.test"
        assertEquals("server.test", YoModel.rootDomain)
        GeneralSettings.userRootDomain = "user.test"
        assertEquals("user.test", YoModel.rootDomain)
        // The loopback domain is restored before unlocking, since the unlock also arrives through
        // a fetch.
        GeneralSettings.userRootDomain = LoopbackServers.rootDomain
        fetchRemoteConfig("internet_access_lock" to "false")
        assertFalse(ServerAccess.isLocked)
    }

    @Test
    fun remoteConfigKeepsDefaultsAndRefetchesHourly() {
        val config = YoModel.remoteConfig
        assertEquals("unlimited_monthly", config.getString(YoRemoteConfig.MONTH_SKU))
        YoModel.store = Store.HUAWEI
        // Switching the store swaps the default month SKU.
        assertEquals("unlimited_monthly_fixed", config.getString(YoRemoteConfig.MONTH_SKU))
        YoModel.store = Store.PLAY_STORE
        assertFalse(config.isHttpsBroken() || config.isMandatoryUpdateRequired() || config.getServerAccessLock())
        assertEquals(0.5f, config.getMedMaskPercent())
        assertEquals(600000L, config.getWeatherDownloadOnUserEntranceTimeoutMs("current"))
        // A request name with no timeout throws IllegalStateException instead of falling back to a
        // default.
        assertThrows(IllegalStateException::class.java) { config.getWeatherDownloadOnUserEntranceTimeoutMs("nowcasting") }
        fetchRemoteConfig("med_mask_percent" to "150", "mandatory_version_code" to "9999")
        assertTrue(config.getWasDownloaded() && config.isMandatoryUpdateRequired())
        // A percent of 150 ends up as 1, on the same scale as the default of 0.5.
        assertEquals(1f, config.getMedMaskPercent())
        val fetches = LoopbackServers.requests.count { it.contains("/remote_config") }
        // Moving the looper forward 61 minutes passes the hourly refetch; idleUntil then waits for
        // a new remote_config request.
        ShadowLooper.idleMainLooper(61, TimeUnit.MINUTES)
        idleUntil { LoopbackServers.requests.count { it.contains("/remote_config") } > fetches }
    }

    @Test
    fun serverUrlsCarryTheAppsParams() {
        val root = LoopbackServers.rootDomain
        assertEquals("http://${YoServer.serverName}.$root/cgi-bin/wimo/server/index.pl", YoServer.serverScriptUrl)
        assertEquals("http://${YoServer.locationServerName}.$root", YoServer.getLocationServerUrl())
        val world = YoServer.formatBaseUrlForWorldRequest().toString()
        // The world URL ends with request, version 4, client, build and language parameters, in
        // that order.
        assertTrue(world, world.endsWith("?request=world&version=4&client=android&build=1.0&lang=en"))
        assertEquals("&cid=" + YoServer.clientId, YoServer.formatClientIdPostfix())
        // isAppUrl accepts null and returns false for it.
        assertTrue(YoServer.isAppUrl("https://app.weatherapp.example/a") && !YoServer.isAppUrl(null))
        GeneralSettings.clientId = "c1"
        // The space in the term is encoded as +, and the client id set just above ends the URL as
        // cid.
        assertEquals(
            "http://l/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=New+York&max_response_count=5&lang=en&build=1.0&citem=app&output=json&format=2&cid=c1",
            LocationServer.composeLocationSearchUrl("http://l", "New York", "en", 5, "app"),
        )
        // With a null language and a non-Latin term, min_term_length=1 sits right before build,
        // where lang would otherwise be.
        assertTrue(LocationServer.composeLocationSearchUrl("http://l", "東", null, 5, "").contains("&min_term_length=1&build"))
    }

    @Test
    fun licenceIsUnlimitedByEditionOrPurchaseOnly() {
        val licence = YoModel.licenseManager
        var changes = 0
        licence.onChange.add { changes++ }
        assertTrue(licence.isFree && !licence.isNoAdsPurchased && licence.isSubscriptionPowered)
        YoModel.requireBillingController().service.purchase("other_sku")
        // A purchase of an unrelated SKU leaves the licence free.
        assertTrue(licence.isFree)
        YoModel.requireBillingController().service.purchase(YoModel.remoteConfig.requireString(YoRemoteConfig.YEAR_SKU))
        // Buying the year SKU makes the licence unlimited and ad-free, with exactly one change
        // signal for both.
        assertTrue(licence.isUnlimited && licence.isNoAdsPurchased && changes == 1)
    }

    @Test
    fun trialLastsFromItsStartDayThroughTheSeventhDayAfter() {
        val licence = YoModel.licenseManager
        val now = TimeUtil.nowGmt()
        // A trial that started 7 days ago is still on; one that started 8 days ago is over.
        licence.trialStartGmt = now - 7 * TimeUtil.DAY_MS
        assertTrue(licence.isTrial)
        licence.trialStartGmt = now - 8 * TimeUtil.DAY_MS
        assertFalse(licence.isTrial)
        licence.resetTrialStart()
        assertTrue(licence.isTrial)
        // The trial start is written to JSON, so reading it back restores the trial after
        // discardTrial.
        val map = LinkedHashMap<String, JsonElement>()
        licence.writeJson(map)
        licence.discardTrial()
        assertFalse(licence.isTrial)
        licence.readJson(JsonObject(map))
        assertTrue(licence.isTrial)
    }

    @Test
    fun saleNeedsADiscountTheStoreStillGrantsAndNoFreeUnlock() {
        val licence = YoModel.licenseManager
        assertFalse(licence.isSaleMode)
        // A 30 percent discount together with a sale year SKU turns sale mode on.
        fetchRemoteConfig("subscription_discount_percent" to "30", "sale_year_sku" to "sale30")
        assertTrue(licence.isSaleMode)
        assertEquals("sale30", licence.yearDiscountId)
        assertTrue(licence.discountSaleFeatureId!!.startsWith("discountSale_"))
        val discount = licence.localDiscount
        discount.yearDiscountId = "yearly_40_off"
        // A local discount of 0 days is still active right after init, and it overrides the remote
        // values with its own 40 percent and year id.
        discount.initWithDurationDays(0)
        assertTrue(discount.isActive() && licence.discountPercent == 40 && licence.yearDiscountId == "yearly_40_off")
        // Sale mode also needs the billing service to offer a discount.
        YoModel.requireBillingController().service.isDiscountOffered = false
        assertFalse(licence.isSaleMode)
        YoModel.requireBillingController().service.isDiscountOffered = true
        // With a Russian account estimate and can_unlock_for_ru, unlocking for people is allowed,
        // and sale mode turns off.
        licence.isRussiaAccountEstimation = true
        fetchRemoteConfig("can_unlock_for_ru" to "true")
        assertTrue(licence.canUnlockForPeople && !licence.isSaleMode)
        YoModel.store = Store.HUAWEI
        assertFalse(licence.canUnlockForPeople)
        YoModel.store = Store.APPBAZAR
        // This store reports a discount percent of 0.
        assertEquals(0, YoModel.remoteConfig.getDiscountPercent())
        YoModel.store = Store.PLAY_STORE
        // An expiry time 1 ms in the past ends the local discount.
        discount.expirationGmt = TimeUtil.nowGmt() - 1
        assertFalse(discount.isActive())
        // An id with no known percent makes getValuePercent throw.
        discount.yearDiscountId = "unknown"
        assertThrows(IllegalStateException::class.java) { discount.getValuePercent() }
    }

    @Test
    fun userOriginFollowsLanguageThenHomeCountry() {
        val licence = YoModel.licenseManager
        val locale = Locale.getDefault()
        // The default locale is process-wide, so it and the fixed home are restored in finally for
        // later tests.
        Locale.setDefault(Locale("ru", "RU"))
        try {
            licence.updateUserOrigin()
            assertTrue(licence.isRussiaAccountEstimation && licence.wasUserOriginDetected)
            YoModel.locationManager.fixedHomeId = "gn:7"
            // A fixed home whose info is not cached makes updateUserOrigin throw.
            assertThrows(IllegalStateException::class.java) { licence.updateUserOrigin() }
            // Once the home's info is cached with a non-Russian country, the home country wins
            // over the Russian language.
            LocationInfoCache.put(LocationInfo(ServerLocationInfo(JsonUtil.parseObject("""{"id":"7","country_id":"de"}"""))))
            licence.updateUserOrigin()
            assertFalse(licence.isRussiaAccountEstimation)
        } finally {
            Locale.setDefault(locale)
            YoModel.locationManager.fixedHomeId = null
        }
    }
}
