// Stand-in for the view model factory of the landscape organizer's module.
package yo.host.ui.landscape

import androidx.lifecycle.ViewModelProvider

object ViewModelOwners {
    val owner: ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
