/*
 * Writes log lines through android.util.Log at four levels. Each level takes a message under the
 * app's own tag, or a caller's tag and a message. Exceptions are logged as stack-trace text built
 * by getStackTrace.
 */
package core

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The app's log. Each call takes a message, or a tag and a message.
 */
object Logger {
    private const val TAG = "app"

    /**
     * .let { } drops Log's Int result, so every method returns Unit.
     */
    @JvmStatic
    fun debug(message: String) = Log.d(TAG, message).let { }

    @JvmStatic
    fun debug(tag: String, message: String) = Log.d(tag, message).let { }

    @JvmStatic
    fun info(message: String) = Log.i(TAG, message).let { }

    @JvmStatic
    fun info(tag: String, message: String) = Log.i(tag, message).let { }

    @JvmStatic
    fun warning(message: String) = Log.w(TAG, message).let { }

    @JvmStatic
    fun warning(tag: String, message: String) = Log.w(tag, message).let { }

    @JvmStatic
    fun error(message: String) = Log.e(TAG, message).let { }

    @JvmStatic
    fun error(tag: String, message: String) = Log.e(tag, message).let { }

    @JvmStatic
    fun logException(t: Throwable) = Log.e(TAG, getStackTrace(t, true)).let { }

    @JvmStatic
    fun getStackTrace(t: Throwable, withCauses: Boolean): String {
        // Without causes, the text holds only the throwable's own line and frames, one "\tat" line
        // each. Its causes and suppressed exceptions are left out.
        if (!withCauses) return t.toString() + "\n" + t.stackTrace.joinToString("\n") { "\tat $it" }
        val writer = StringWriter()
        // printStackTrace also writes the "Caused by" and suppressed chains.
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
