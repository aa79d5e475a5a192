/*
 * Keeps one shared map of LocationInfo objects, keyed by id with a leading "gn:" removed, and
 * every access can be checked against the controller thread. put stores an info, registers the
 * cache's listener on that info's onChange and dispatches onInfoAdded. Each change the info
 * reports is queued as a LocationInfoDelta. apply later hands all queued deltas to onChange
 * listeners as one Delta. A district can only be put after its city info is already in the map.
 * remove(info) detaches the listener and dispatches onInfoRemoved.
 */
package yo.lib.mp.model.location

import core.AppEnvironment
import core.Logger
import landscape.tasks.ErrorLog
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ValidateAction
import text.Format

object LocationInfoCache {
    @JvmStatic
    val map: MutableMap<String, LocationInfo> = mutableMapOf()
        get()  {
            // Even reads of the map go through the thread check, so every method using map is
            // checked too.
            assertThread()
            return field
        }


    /**
     * Off by default, so assertThread does nothing until this is set to true.
     */
    var mainThreadProtectionEnabled = false

    private fun assertThread() {
        if (!mainThreadProtectionEnabled) return
        AppEnvironment.threadController.checkThread()
    }

    @JvmStatic
    fun cloneCollectedIds(): MutableSet<String> {
        assertThread()
       val result = hashSetOf<String>()
        for (id in map.keys) {
           // Stored keys lack the "gn:" prefix, so each one is passed through normalizeId and the
           // set holds normalized ids rather than raw map keys.
           result.add(LocationId.normalizeId(id))
        }
        return result
    }

    @JvmStatic
    fun get(id: String): LocationInfo {
        val result = getOrNull(id)
        // checkNotNull throws IllegalStateException when the id is not cached; use getOrNull when
        // absence is expected.
        return checkNotNull(result)
    }

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        assertThread()
        if (id == null) return null
        // put stores under the id with a leading "gn:" cut off, so the lookup key must be derived
        // the same way.
        val search = LocationId.stripGn(id)
        return map[search]
    }

    private val onInfoChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            assertThread()
            // Assumes each event is a DataEvent whose data is a LocationInfoDelta; anything else
            // fails with a ClassCastException.
            val delta: LocationInfoDelta = (value as DataEvent<*>).data as LocationInfoDelta
            pendingDeltas.add(delta)
            // The delta is only queued here; listeners see it when apply runs through onValidate,
            // so several changes can arrive in one Delta.
            validateAction.invalidate()
        }
    }

    /**
     * Batch of deltas collected since the previous apply, in arrival order.
     */
    class Delta(val infoDeltas: MutableList<LocationInfoDelta>) {
        override fun toString(): String {
            var result = "LocationInfoCache\n"
            for (delta in this.infoDeltas) {
                result += "" + delta + "\n"
            }
            return result
        }
    }

    var isLoading = false
    var onChange = Signal<Event>()
    @JvmField
    var onInfoAdded = Signal<LocationInfo>()
    @JvmField
    var onInfoRemoved = Signal<LocationInfo>()
    val validateAction: ValidateAction
    private var pendingDeltas: MutableList<LocationInfoDelta> = mutableListOf()

    init {
        validateAction =
            ValidateAction(::onValidate, "LocationInfoCache", AppEnvironment.threadController)
        // The validate action is built here because it needs onValidate and the controller.
        assertThread()
    }

    private fun onValidate() {
        apply()
    }

    @JvmStatic
    fun apply() {
        assertThread()
        // The current list goes to the Delta and a fresh list takes its place. Deltas queued while
        // listeners run therefore land in the next batch. An apply with nothing queued still
        // dispatches an empty Delta.
        val delta = Delta(pendingDeltas)
        pendingDeltas = mutableListOf()
        onChange.dispatch(DataEvent("change", delta))
    }

    fun clear() {
        // Each cached info loses its onChange listeners and its cityInfo link before the map is
        // emptied; no onInfoRemoved is dispatched.
        for (entry in map.entries) {
            entry.value.onChange.removeAll()
            entry.value.cityInfo = null
        }
        map.clear()
    }

    fun put(info: LocationInfo) {
        assertThread()
        val serverInfo = info.serverInfo
        var mapId: String
        mapId = info.id
        // For example "gn:2643743" is stored under "2643743".
        if (mapId.indexOf("gn:") == 0) {
            mapId = mapId.substring(3)
        }
        // A district needs its city already cached; otherwise both ids go to ErrorLog and the
        // throw leaves the map untouched.
        if (serverInfo.isDistrict()) {
            val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
            if (getOrNull(cityId) == null) {
                ErrorLog.putString("locationId", info.id)
                ErrorLog.putString("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }

        // An existing entry under the same key is replaced.
        map[mapId] = info

        info.onChange.add(onInfoChange)

        onInfoAdded.dispatch(info)
    }




    fun remove(info: LocationInfo) {
       assertThread()
        val locationId = checkNotNull(info.id)
        val mapId = LocationId.stripGn(locationId)

        info.onChange.remove(onInfoChange)

        // When nothing was stored under this key, onInfoRemoved is skipped, but the listener has
        // already been detached above.
        val success = map.remove(mapId) != null
        Logger.debug("LocationInfoCache", "remove " + info.id + " success " + success)
        if (!success) return

        onInfoRemoved.dispatch(info)
    }

    override fun toString(): String {
        assertThread()
        var result = ""
        for (entry in map.entries) {
            val id = LocationId.normalizeId(entry.key)
            val info = entry.value
            // trimIndent removes the common leading indentation of the assembled block.
            val infoDescription = ("\n    " + id + ", " + info.name + "\n    " +
                Format.format(info.toString()) + "\n\n\n    ").trimIndent()
            result += infoDescription
        }
        return result
    }

    /**
     * Removes only the map entry: the info keeps the cache listener and no onInfoRemoved is
     * dispatched.
     */
    fun remove(id: String) {
        assertThread()
        val mapId = LocationId.stripGn(id)
        map.remove(mapId)
    }
}
