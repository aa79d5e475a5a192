/*
 * Reports whether the device has a connected network and signals when its default network comes or
 * goes. The system callback is registered on a read of onChange, once per app context: a new
 * context registers again. Callbacks post the dispatch through the app's thread controller.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import core.AppContext
import core.AppEnvironment
import rs.lib.mp.event.SimpleSignal

/**
 * The device's network state.
 */
object NetworkMonitor {
    private val signal = SimpleSignal()
    private var registeredContext: Context? = null

    /** Sent on the main thread when the device's network comes or goes. */
    @JvmStatic
    val onChange: SimpleSignal
        /**
         * Synchronized so that concurrent first reads register one callback, not two.
         */
        @Synchronized get() {
            val context = AppContext.getContext()
            if (registeredContext !== context) {
                registeredContext = context
                manager(context).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = dispatchChange()

                    override fun onLost(network: Network) = dispatchChange()
                })
            }
            return signal
        }

    @JvmStatic
    fun isConnected(): Boolean {
        // A null active network reads as not connected.
        @Suppress("DEPRECATION")
        return manager(AppContext.getContext()).activeNetworkInfo?.isConnected == true
    }

    private fun dispatchChange() {
        AppEnvironment.threadController.post { signal.dispatch() }
    }

    private fun manager(context: Context) = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
