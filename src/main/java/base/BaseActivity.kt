package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import host.Host

/**
 * An activity of the app. It builds its views in [doCreate] once [host] is ready; [doDestroy] runs
 * only for an activity that got that far.
 */
abstract class BaseActivity(private val host: Host) : AppCompatActivity() {
    private var isCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host.whenModelReady {
            // The model may become ready after the activity has closed; then nothing is built.
            if (isDestroyed) return@whenModelReady
            isCreated = true
            doCreate(savedInstanceState)
        }
    }

    override fun onDestroy() {
        // An activity closed before the model was ready built nothing, so there is nothing to tear
        // down.
        if (isCreated) doDestroy()
        super.onDestroy()
    }

    protected abstract fun doCreate(savedInstanceState: Bundle?)

    protected open fun doDestroy() {
    }
}
