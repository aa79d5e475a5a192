package app

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.os.Looper
import app.comments.CommentsRepository
import app.host.main.HostActivity
import app.stations.CurrentWeatherProviderListController
import comment.api.CommentApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import server.LoopbackServers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UnitSystemOptions
import yo.host.ui.options.comments.BlockedCommentersActivity

/**
 * Starts the app as a device would, opens the launcher activity and prints what the started screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        GeneralSettings.userRootDomain = LoopbackServers.rootDomain
        LoopbackServers.put("config", "/remote_config", "{\"entries\":{\"subscription_discount_percent\":\"30\"}}")
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = activity.getFragment()
        val screen = fragment.mainScreenController
        println("Started ${App.instance!!.javaClass.name}, ${activity.javaClass.simpleName} resumed: ${!activity.isFinishing}")
        println("Fragment: ${fragment.javaClass.simpleName}, native window ready: ${fragment.isNativeReady}")
        println("Screen: ${screen.javaClass.simpleName} \"${screen.name}\", renderer disposed: ${screen.renderer.isDisposed()}")
        repeat(500) { if (!App.isModelReady) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        val config = YoModel.remoteConfig
        val licence = YoModel.licenseManager
        println("Model: ready ${App.isModelReady}, loaded ${YoModel.loadTask == null}, options ${YoModel.options.path} loaded ${YoModel.options.isLoaded}, install version ${GeneralOptions.installVersion}, units ${UnitSystemOptions.selectedId}")
        println("Remote config: loaded ${config.isLoaded}, downloaded ${config.getWasDownloaded()}, root domain ${YoModel.rootDomain}, discount ${config.getDiscountPercent()} %")
        println("Licence: ${YoModel.edition}, store ${YoModel.store}, unlimited ${licence.isUnlimited}, trial ${licence.isTrial}, sale ${licence.isSaleMode}, discount ${licence.discountPercent} %")
        val blocked = activity.packageManager.getActivityInfo(ComponentName(activity, BlockedCommentersActivity::class.java), 0)
        println("Weather providers: ${CurrentWeatherProviderListController.getProviderInfos().joinToString { it.name }}")
        println("Comments: api ${CommentApi.apiUrl()}, signed in ${CommentsRepository().isLoggedIn()}, screen \"${blocked.loadLabel(activity.packageManager)}\" declared")
        // A second of frames for the renderer.
        repeat(60) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS).also { Thread.sleep(5) } }
        val wait = screen.waitScreen
        println("Renderer: ticking ${screen.renderer.ticker.isRunning}, wait screen ${if (wait == null) "not made" else "attached, running ${wait.isRunning}"}")
        println("Views:")
        printView(activity.window.decorView, "  ")
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
