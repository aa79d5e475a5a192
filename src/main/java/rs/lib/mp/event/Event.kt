package rs.lib.mp.event

/**
 * An event of a type, sent through a [Signal]; [doDispatchComplete] runs once every listener has
 * had it.
 */
open class Event(val type: String) {
    private var target: Any? = null
    /**
     * Set once a Signal has passed the event to all its listeners.
     */
    protected var myIsDispatched = false
    var consumed = false

    open fun getTarget(): Any? = target

    open fun setTarget(target: Any?) {
        this.target = target
    }

    open fun doDispatchComplete() {
    }

    /**
     * The flag is set before doDispatchComplete, so an override already sees the event as
     * dispatched.
     */
    internal fun onDispatched() {
        myIsDispatched = true
        doDispatchComplete()
    }
}
