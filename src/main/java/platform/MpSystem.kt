/*
 * Answers questions about the running platform and the app's build: it always reports Android,
 * never the web, detects a television UI mode, and reads the version code and name from the
 * package manager.
 */
package platform

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import core.AppContext

/**
 * The system the app runs on and the app's build.
 */
object MpSystem {
    /**
     * Fetched again on each read, so every version getter asks the package manager about the app's
     * own package.
     */
    private val packageInfo
        get() = AppContext.getContext().let { it.packageManager.getPackageInfo(it.packageName, 0) }

    @JvmStatic
    fun isAndroid(): Boolean = true

    @JvmStatic
    fun isWeb(): Boolean = false

    @JvmStatic
    fun isTv(): Boolean {
        // With no UI mode service, the check reads as not a TV.
        val manager = AppContext.getContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return manager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun getApiLevel(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getVersionCode(): Long = packageInfo.longVersionCode

    /** The version name, e.g. "1.0". */
    @JvmStatic
    fun getBuildVersion(): String = packageInfo.versionName ?: ""
}
