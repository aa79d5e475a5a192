package ui

import android.content.Intent

/**
 * An activity that a screen opens, with the request code its result comes back under.
 */
class WindowTransitionState(val intent: Intent, val requestCode: Int)
