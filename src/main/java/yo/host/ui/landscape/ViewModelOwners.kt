package yo.host.ui.landscape

import androidx.lifecycle.ViewModelProvider

/** The factory of the landscape organizer's view models. */
object ViewModelOwners {
    /**
     * Builds view models through their no-argument constructor and keeps no state.
     */
    val owner: ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
