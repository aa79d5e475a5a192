package resources

import yo.app.R

/**
 * The app's icons of dialogs and notifications.
 */
object Icons {
    /**
     * A drawable resource id, not a bitmap.
     */
    val update: Int = R.drawable.ic_update
}
