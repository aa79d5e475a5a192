package yo.lib.mp.model

import android.os.Looper
import app.App
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import server.LoopbackServers
import yo.lib.mp.model.options.GeneralSettings

/** Runs the main looper until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    // Waits up to about 10 seconds (2000 × 5 ms plus looper work). The sleep lets loopback server
    // and file threads make progress.
    repeat(2000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // Failing here keeps a stuck condition from hanging the test run.
    throw AssertionError("condition not met")
}

/** Points the app at the loopback servers and waits until the app has started the model. */
fun startModel() {
    GeneralSettings.userRootDomain = LoopbackServers.rootDomain
    idleUntil { App.isModelReady }
}

/**
 * Starts the task, waits for it to finish, and returns the task so results can be read in a chain.
 */
fun <T : Task> T.run(): T {
    start()
    idleUntil { isFinished }
    return this
}

/** Puts remote config values on the server and fetches them. */
fun fetchRemoteConfig(vararg entries: Pair<String, String>) {
    // Builds {"entries":{"k":"v",...}} with no escaping, so keys and values must not hold quotes
    // or backslashes.
    val json = entries.joinToString(",", "{\"entries\":{", "}}") { "\"${it.first}\":\"${it.second}\"" }
    LoopbackServers.put("config", "/remote_config", json)
    YoModel.remoteConfig.service.setDeveloperMode(true)
    YoModel.remoteConfig.createDownloadTask().run()
}

/** Runs the work due and waits for the saves it starts, so that none is left for the next test. */
fun settleModel() {
    var vacant = false
    // Due work runs first so that the saves it starts are already counted when vacancy is asked.
    shadowOf(Looper.getMainLooper()).idle()
    YoModel.saveWatcher.whenVacant { vacant = true }
    idleUntil { vacant }
}
