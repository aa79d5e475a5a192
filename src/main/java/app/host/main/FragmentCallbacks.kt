/*
 * Holds a MainFragment and offers size, visibility, show and hide hooks.
 */
package app.host.main

class FragmentCallbacks(private val fragment: MainFragment) {

    fun onSizeChanged(width: Int, height: Int) {
    }

    fun onVisibilityChanged(visible: Boolean) {
    }

    fun onShow() {
    }

    fun onHide() {
    }

}
