package display

import android.content.res.Configuration
import core.AppContext

object DisplayInfo {
    /** True on large and extra large screens, such as tablets. */
    fun isLargeScreen(): Boolean {
        // The mask keeps only the size bits. LARGE and XLARGE are the values at or above LARGE.
        val layout = AppContext.getContext().resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
