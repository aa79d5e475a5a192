package core

/**
 * A piece of work that a thread controller or an event runs.
 */
fun interface RsRunnable {
    /**
     * Runs the work; it takes nothing and returns nothing.
     */
    fun run()
}
