/*
 * Reading onScreenOn registers, at most once per app context object, a receiver for the screen-on
 * broadcast, and each broadcast then dispatches one shared signal to its listeners.
 */
package device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import core.AppContext
import rs.lib.mp.event.SimpleSignal

/**
 * The device's screen.
 */
object ScreenMonitor {
    private val signal = SimpleSignal()
    private var registeredContext: Context? = null

    /** Sent on the main thread when the screen turns on. */
    @JvmStatic
    val onScreenOn: SimpleSignal
        @Synchronized get() {
            val context = AppContext.getContext()
            // Compared by identity, so repeated reads with the same context add no further
            // receivers.
            if (registeredContext !== context) {
                registeredContext = context
                context.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) = signal.dispatch()
                }, IntentFilter(Intent.ACTION_SCREEN_ON))
            }
            return signal
        }
}
