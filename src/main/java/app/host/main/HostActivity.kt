package app.host.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher activity. It hosts the main fragment.
 */
class HostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment(), "main").commitNow()
        }
    }

    fun getFragment(): MainFragment = supportFragmentManager.findFragmentByTag("main") as MainFragment
}
