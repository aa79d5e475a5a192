package events

import scene.landscape.WalkerActor

/**
 * Named events among the walkers of a landscape. A listener gets the events of the names it was
 * added for, in the order it was added. A sticky event is also kept, and a listener added later for
 * its name gets it at once.
 */
open class EventBus {
    /**
     * An event [name] from the walker [source]; [value] carries a number, a flag set or an index.
     */
    class Event(
        val name: String,
        val source: WalkerActor? = null,
        val value: Int = 0,
        val sticky: Boolean = false,
    ) {
        /** The name, as some listeners read it. */
        val type: String
            get() = name

        /**
         * Shows a null id when the event has no source.
         */
        override fun toString(): String = "Event($name, ${source?.id}, $value)"

    }

    /** A listener of the events of any name, each as it comes. */
    fun interface EventListener : rs.lib.mp.event.EventListener<Any>

    /** A listener of the events of any name, which may also get none. */
    fun interface Listener : rs.lib.mp.event.EventListener<Any?>

    /**
     * The list under each name keeps its listeners in the order they were added.
     */
    private val listeners = LinkedHashMap<String, MutableList<rs.lib.mp.event.EventListener<Event>>>()
    /**
     * There is one sticky event per name, and a newer one replaces the older.
     */
    private val stickyEvents = HashMap<String, Event>()

    fun addListener(name: String, listener: rs.lib.mp.event.EventListener<Event>) {
        val list = listeners.getOrPut(name) { ArrayList() }
        /**
         * Adding the same listener twice for a name is ignored, and the listener does not get the
         * sticky event a second time.
         */
        if (listener in list) return
        list.add(listener)
        /**
         * A listener added late gets the sticky event at once, before addListener returns.
         */
        stickyEvents[name]?.let { listener.onEvent(it) }
    }

    /** Removes the listener from every name it was added for. */
    fun removeListener(listener: rs.lib.mp.event.EventListener<Event>) {
        // A name's list stays in the map even after it becomes empty.
        listeners.values.forEach { it.remove(listener) }
    }

    /** Forgets the sticky event [name]: listeners added later do not get it. */
    fun removeListener(name: String) {
        // Only the kept event goes; the name's listeners stay registered.
        stickyEvents.remove(name)
    }

    fun dispatch(event: Event) {
        // The event is stored before dispatch, so a listener added while it is being handled still
        // gets it through addListener.
        if (event.sticky) stickyEvents[event.name] = event
        // Dispatch iterates a copy, so listeners may add or remove listeners while handling the
        // event. A listener added during dispatch is not called from this loop.
        listeners[event.name]?.toList()?.forEach { it.onEvent(event) }
    }

    // Other names the scenes call the bus's members by.
    fun register(name: String, listener: rs.lib.mp.event.EventListener<Event>) = addListener(name, listener)
    fun subscribe(name: String, listener: rs.lib.mp.event.EventListener<Event>) = addListener(name, listener)
    fun unregister(listener: rs.lib.mp.event.EventListener<Event>) = removeListener(listener)
    fun unsubscribe(listener: rs.lib.mp.event.EventListener<Event>) = removeListener(listener)
    fun post(event: Event) = dispatch(event)
    fun on(name: String, listener: rs.lib.mp.event.EventListener<Event>) = addListener(name, listener)
    fun off(listener: rs.lib.mp.event.EventListener<Event>) = removeListener(listener)

    /**
     * False both for a name never listened to and for one whose listeners have all been removed.
     */
    fun hasListeners(name: String): Boolean = listeners[name]?.isNotEmpty() == true
}

/** The event's name, in the accessor form some listeners read it in. */
fun EventBus.Event.getType(): String = name
