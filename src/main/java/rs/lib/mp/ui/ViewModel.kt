package rs.lib.mp.ui

/**
 * The state and logic behind a view; [dispose] lets it release what it holds, once.
 */
open class ViewModel {
    var isDisposed = false
        private set

    fun dispose() {
        // Later calls return here, so onDispose runs at most once.
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    open fun onDispose() {
    }
}
