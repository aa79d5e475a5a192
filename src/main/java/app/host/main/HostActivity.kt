package app.host.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher activity. It hosts the main fragment. A landscape file opened with the app is
 * imported.
 */
class HostActivity : AppCompatActivity() {
    private val model = HostModel()
    lateinit var surpriseMenuController: SurpriseMenuController
        private set
    /** A landscape file to import once the main fragment's screen is made. */
    private var importUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surpriseMenuController = SurpriseMenuController(this)
        // Only on a fresh start: after a recreation the fragment manager restores the main
        // fragment itself.
        if (savedInstanceState == null) {
            // commitNow attaches the fragment at once, so handleIntent can find it by its tag.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment(), "main").commitNow()
            handleIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Cleared before the import, so the import runs once.
        importUri?.let {
            importUri = null
            getFragment().importLandscape(it)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        // Only ACTION_VIEW intents that carry data are imported.
        if (intent.action != Intent.ACTION_VIEW) return
        // Before the main fragment's screen is made, the import waits for onStart.
        if (getFragment().view == null) importUri = uri else getFragment().importLandscape(uri)
    }

    /** The store's update flow, started by AppUpdateController under request code 18, has ended. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results under other request codes go to super only.
        if (requestCode == 18) getFragment().appUpdateController.onUpdateComplete(resultCode)
    }

    /**
     * Throws when no fragment carries the tag "main", as the cast fails on null.
     */
    fun getFragment(): MainFragment = supportFragmentManager.findFragmentByTag("main") as MainFragment

    fun getModel(): HostModel = model

    fun getActivity(): Activity = this
}
