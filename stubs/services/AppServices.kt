// Stand-in for the platform's services (Google Play or Huawei Mobile Services): it hands out the
// in-app update service stand-in and keeps the last one handed out.
package services

import appupdate.AppUpdateManager

object AppServices {
    val platform = Platform()

    fun initialize() {
    }

    class Platform {
        var lastAppUpdateManager: AppUpdateManager? = null
            private set

        fun getAppUpdateManager(): AppUpdateManager = AppUpdateManager().also { lastAppUpdateManager = it }
    }
}
