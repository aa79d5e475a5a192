package network

import android.content.Context
import android.net.ConnectivityManager
import core.AppContext

/**
 * The device's network state.
 */
object NetworkMonitor {
    @JvmStatic
    fun isConnected(): Boolean {
        val manager = AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
