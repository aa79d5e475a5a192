/*
 * Saves location state to the options database in batches, driven by LocationInfoCache events and
 * by scheduleWriteJson. Added, changed and removed infos are queued in writeList or deleteList and
 * mark the repository invalid. updateInvalidate passes that mark to validateAction only while
 * saving is enabled and no write is running. validate packs the queued ids, deletions and
 * formatted JSON into a WriteTask, which runs one database transaction as a CoroutineTask.
 * onWriteTaskFinish either starts a follow-up batch or clears currentWriteTask, and clearing it
 * flushes any invalidation that arrived in the meantime. readJson and formatJson handle the same
 * JSON layout in opposite directions.
 */
package yo.lib.mp.model.location

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ValidateAction
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationRepository(val locationManager: LocationManager) {
    companion object {
        private const val LOG_TAG = "LocationRepository"
    }

    /**
     * Non-null from validate until onWriteTaskFinish finds no follow-up batch. Clearing it re-runs
     * updateInvalidate, so changes queued during the write are saved next.
     */
    private var currentWriteTask: Task?=null
        set(value) {
            if (field == value) return
            field = value
            updateInvalidate()
        }
    /**
     * Set by a strict readRecentLocationsJson when a stored recent id has no LocationInfoCache
     * entry. Nothing in this class resets it.
     */
    var isInfoMissingForRecentOnRead = false
        private set
    /**
     * Dirty flag. Its setter re-checks updateInvalidate, so the change reaches validateAction as
     * soon as saving is enabled and no write is running.
     */
    private var isInvalid: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateInvalidate()
        }

    /**
     * Set by scheduleWriteJson. The next WriteTask then also stores formatJson() under the
     * "location" option, and the flag is cleared when that batch is taken.
     */
    private var isJsonWritePending: Boolean = false

    /**
     * True only while readPropertiesJson applies stored values to locationManager.
     */
    var isReadingProperties: Boolean = false

    /**
     * While false, invalidations pile up and nothing is written. Switching it to true flushes them
     * through updateInvalidate.
     */
    var isSaveEnabled: Boolean = false
        set(value){
            if (field == value) return
            field = value
            updateInvalidate()
        }

    /**
     * Started when a batch begins and marked done only when no follow-up batch is started, so it
     * spans a chain of WriteTasks.
     */
    val writeTransactionTask = EmptyTask()

    /**
     * Ids whose cached info must be inserted on the next write. It is swapped for a fresh list
     * whenever a batch is taken.
     */
    private var writeList = mutableListOf<String>()

    /**
     * Ids whose rows must be deleted on the next write. It is swapped for a fresh list together
     * with writeList.
     */
    private var deleteList= mutableListOf<String>()

    /**
     * updateInvalidate calls its invalidate(), and validate() is the action it runs.
     */
    private val validateAction = ValidateAction({validate()}, "LocationRepository.validate")

    /**
     * Must be built on the thread that threadController checks. All three listeners feed the write
     * queues.
     */
    init {
        AppEnvironment.threadController.checkThread()
        LocationInfoCache.onInfoAdded.add(object: EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                // Events raised while the cache is loading are ignored, so loading stored infos
                // does not queue them to be written back.
                if (LocationInfoCache.isLoading) return
                onLocationInfoAdded(value)
            }
        })

        LocationInfoCache.onInfoRemoved.add(object: EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading) return
                onLocationInfoRemoved(value)
            }
        })

        LocationInfoCache.onChange.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // Change events are never expected while the cache is loading; check throws
                // otherwise.
                check(!LocationInfoCache.isLoading)
                val delta = (value as DataEvent<*>).data as LocationInfoCache.Delta
                for (infoDelta in delta.infoDeltas) {
                    // Each changed id is looked up again in the cache and queued for rewrite.
                    val info = LocationInfoCache.get(infoDelta.id)
                    this@LocationRepository.onLocationInfoChange(info)
                }
            }
        })
    }


    private fun assertMainThread() {
        AppEnvironment.threadController.checkThread()
    }

    /**
     * Precondition: saving is enabled, otherwise check throws. Returns null and leaves every queue
     * untouched when nothing is pending.
     */
    private fun createWriteTaskIfRequired(): WriteTask? {
        check(this.isSaveEnabled)
        var doPropertiesWrite = !this.deleteList.isEmpty()
        var list: List<LocationInfoParcel>? = null
        if (!this.writeList.isEmpty()) {
            // Each info is serialized here on the checked thread, so the WriteTask only carries id
            // and JSON strings.
            list = LocationInfoParcel.listFromIds(this.writeList)
            doPropertiesWrite = true
        }
        val jsonText: String? = if (this.isJsonWritePending) {
            doPropertiesWrite = true
            formatJson()

        } else null

        if (!doPropertiesWrite) return null
        // The task takes the current lists and new empty ones replace them, so edits made during
        // the write go to the next batch.
        val deleteList = this.deleteList
        this.writeList = mutableListOf()
        this.deleteList = mutableListOf()
        this.isJsonWritePending = false

        val task = WriteTask(list, deleteList, jsonText)
        task.name = "LocationRepository.write"

        task.onFinishSignal.add(onWriteTaskFinish)

        return task
    }

    private fun invalidate() {
        isInvalid = true
    }

    private fun onLocationInfoAdded(info: LocationInfo) {
        assertMainThread()
        this.writeList.add(info.id)
        invalidate()
    }

    private fun onLocationInfoChange(info: LocationInfo) {
        assertMainThread()
        Logger.debug(LOG_TAG, "onLocationInfoChanged: " + info.id)
        scheduleWriteLocationInfo(info.id)
    }

    private fun onLocationInfoRemoved(info: LocationInfo) {
        assertMainThread()
        Logger.debug(LOG_TAG, "onLocationInfoRemoved: " + info.id)
        scheduleDelete(info.id)
    }
    /**
     * Applies stored properties to locationManager; a null object changes nothing.
     */
    private fun readPropertiesJson(json: JsonObject?, strict: Boolean) {
        assertMainThread()
        if (json == null) return
        isReadingProperties = true

        // Read basic properties
        locationManager.isGeoLocationEnabled = JsonUtil.getBoolean(json, "geoLocationEnabled", false)
        // Geo info is read and applied only when at least one of its two keys is present.
        val geoLocationJson = JsonUtil.getElement(json, "geoLocation")?.let { it.jsonObject }
        val lastGeoLocationJson = JsonUtil.getElement(json, "lastGeoLocation")?.let { it.jsonObject }
        if (geoLocationJson != null || lastGeoLocationJson != null) {
            locationManager.geoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson)
            locationManager.geoLocationInfo.apply()
        }
        val ipLocationJson = JsonUtil.getElement(json, "ipLocation")?.let { it.jsonObject }
        // Creates and assigns an IpLocationInfo first if the manager has none.
        if (ipLocationJson != null) {
            (locationManager.ipLocationInfo ?: IpLocationInfo().also { locationManager.ipLocationInfo = it }
                    ).readJson(ipLocationJson)
        }
        // In strict mode, a home id missing from the cache is dropped, so fixedHomeId becomes
        // null.
        val homeLocationId = JsonUtil.getString(json,"homeLocationId")?.let {
            if (LocationInfoCache.getOrNull(it) == null && strict) {
                Logger.warning("home not found in LocationInfoCache, homeId=$it")
                null
            } else try {
                Logger.info("locationManager.fixedHomeId=" + locationManager.fixedHomeId + ", homeId=" + it)
                it
            } catch (exception: DuplicateRecentLocationException) {
                Logger.logException(exception)
                ErrorLog.logException(exception)
                null
            }
        }

        // In strict mode, if the resolved id has no cache entry, the selection falls back to the
        // accepted home id or else "#home". Otherwise the stored string itself is assigned, not
        // the resolved one.
        JsonUtil.getString(json, "selectedId")?.let {
            val selectedId = locationManager.resolveId(it)
            locationManager.selectedId =
                    if (LocationInfoCache.getOrNull(selectedId) == null && strict) {
                        Logger.warning("selectedId not found in LocationInfoCache, resolvedSelectedId=" + selectedId)
                        homeLocationId ?: "#home"
                    } else {
                        it
                    }
        }

        // Assigned after the selection, so the fallback above uses the home id from this JSON, not
        // the manager's previous value.
        locationManager.fixedHomeId = homeLocationId

        val visitedJson = JsonUtil.getElement(json,"visitedLocations")?.let { it.jsonArray }
        // visitedJson is null when the key is absent.
        locationManager.geoLocationMonitor.readVisitedJson(visitedJson)
        isReadingProperties = false
    }


    /**
     * Rebuilds the recent list from the "location" array, skipping malformed, missing (in strict
     * mode) and duplicate entries. It then moves favorites to the front.
     */
    private fun readRecentLocationsJson(json: JsonObject?, strict: Boolean) {
        assertMainThread()
        if (json == null) return
        // Throws if "location" is missing or is not an array.
        val locationsJson = JsonUtil.getElement(json,"location") as JsonArray
        // Reads at most 70 entries; any further ones are ignored.
        val size = locationsJson.size.coerceAtMost(70)
        var isSortRequired = false
        locationManager.recentLocations = mutableListOf()
        var lastFavoriteIndex: Int = -1
        var firstRecentIndex: Int = -1
        for (i in 0 until size) {
            val itemJson = locationsJson[i]
            if (itemJson !is JsonObject) {
                ErrorLog.putString("ob", itemJson.toString())
                ErrorLog.logException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val item = locationsJson[i] as JsonObject
            // An entry without an id aborts the whole read.
            var id = JsonUtil.getString(item, "id") ?: throw NullPointerException("id is null")
            val isFavorite =  JsonUtil.getBoolean(item, "isFavorite", false)

            // Normalized before the cache lookup and the duplicate check, so differently written
            // forms of one id count as the same.
            id = LocationId.normalizeIdNotNull(id)
            if (strict) {
                val info = LocationInfoCache.getOrNull(id)
                if (info == null) {
                    Logger.warning("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$id")
                    ErrorLog.putString("id", id)
                    ErrorLog.logException(IllegalStateException("info missing, location restore skipped"))
                    isInfoMissingForRecentOnRead = true
                    continue
                }
            }

            // Any id that does not start with "gn:" after normalization throws.
            check(id.startsWith("gn:")){"gn missing, id=$id"}

            if (locationManager.recentLocationMap.get(id) != null) {
                ErrorLog.putString("id", id)
                ErrorLog.logException(IllegalStateException("Location is already added"))
                continue
            }
            // i is the raw array index, skipped entries included.
            if (isFavorite) {
                lastFavoriteIndex = i
            } else {
                if (!isFavorite) {
                    if (firstRecentIndex == -1) firstRecentIndex = i
                }
            }
            // Once both a favorite and a non-favorite have been seen, a sort is flagged even if
            // the order is already right. Debug builds throw on a wrong order; other builds log
            // it.
            if (lastFavoriteIndex != -1 && firstRecentIndex != -1) {
                if (DebugFlags.isDebug) {
                    check(lastFavoriteIndex < firstRecentIndex){"Recent locations must be located below favorites"}
                }
                // Example: [A recent, B favorite] gives lastFavoriteIndex 1 and firstRecentIndex
                // 0, so the order is logged as wrong.
                if (lastFavoriteIndex > firstRecentIndex) {
                    ErrorLog.putString("f_r", lastFavoriteIndex.toString() + ", " + firstRecentIndex)
                    ErrorLog.logException(java.lang.RuntimeException("Recent locations must be located below favorites"))
                }
                isSortRequired = true
            }

            locationManager.recentLocations.add(id)
            val recentLocation = LocationManager.RecentLocation(isFavorite)
            locationManager.recentLocationMap.put(id, recentLocation)
        }
        // restore favorites order if it was somehow corrupted
        if (isSortRequired && locationManager.recentLocations.size > 1) {
            // we need to move down all recent locations
            locationManager.recentLocations.sortWith { id1, id2 ->
                val r1 = locationManager.recentLocationMap.get(id1)
                // Every listed id has a map entry, because both are filled together above.
                checkNotNull(r1)
                // Favorites map to 0 and others to 1. sortWith is stable, so [A recent, B
                // favorite, C recent] becomes [B, A, C] with each group's order kept.
                val index1 = if (!r1.isFavorite) 1 else 0
                val r2 = locationManager.recentLocationMap.get(id2)
                checkNotNull(r2)
                val index2 = if(!r2.isFavorite) 1 else 0
                compareValues(index1, index2)
            }
        }
    }

    /**
     * Also drops the id from writeList, so a removed info is not re-inserted in the same batch.
     */
    private fun scheduleDelete(id: String) {
        if (!deleteList.contains(id)) deleteList.add(id)
        writeList.remove(id)
        invalidate()
    }

    /**
     * Does not touch deleteList. If an id is in both lists, WriteTask deletes first and inserts
     * after, so the row ends up present.
     */
    private fun scheduleWriteLocationInfo(id: String) {
        if (!writeList.contains(id)) writeList.add(id)
        invalidate()
    }

    /**
     * All three conditions must hold. isInvalid is cleared before validateAction is invalidated,
     * so repeated calls do not re-trigger it until something new is queued.
     */
    private fun updateInvalidate() {
        if (isInvalid && isSaveEnabled && currentWriteTask == null) {
            isInvalid = false
            validateAction.invalidate()
        }
    }

    internal fun validate() {
        assertMainThread()
        // A write is already running: re-mark as dirty. Clearing currentWriteTask later re-runs
        // updateInvalidate.
        if (currentWriteTask != null) {
            Logger.warning("LocationRepository, before write task start. One more save required")
            isInvalid = true
            return
        }
        val task = createWriteTaskIfRequired()
        if (task != null) {
            // Restart is allowed so the same EmptyTask can be started again for every batch.
            writeTransactionTask.isRestartAllowed = true
            writeTransactionTask.start()
            currentWriteTask = task
            task.start()
        }
    }

    /**
     * Writes the keys that readPropertiesJson reads.
     */
    private fun writePropertiesJson(json: MutableMap<String, JsonElement>) {
        assertMainThread()

        JsonUtil.setBoolean(json, "geoLocationEnabled", locationManager.isGeoLocationEnabled, false)
        JsonUtil.putString(json, "homeLocationId", locationManager.fixedHomeId)
        JsonUtil.putString(json, "selectedId", locationManager.selectedId)

        val geoLocationJson = mutableMapOf<String, JsonElement>()
        locationManager.geoLocationInfo.writeJson(geoLocationJson)
        json["geoLocation"] = JsonObject(geoLocationJson)

        val ipLocationJson = mutableMapOf<String, JsonElement>()
        // ipLocation is written only if the manager has one and its writeJson returns non-null.
        locationManager.ipLocationInfo?.writeJson(ipLocationJson)?.let {
            json["ipLocation"] = JsonObject(ipLocationJson)
        }

        val jsonArray = mutableListOf<JsonElement>()
        locationManager.geoLocationMonitor.writeVisitedJson(jsonArray)

        // An empty visited list is omitted; the reader then passes null to readVisitedJson.
        if (jsonArray.size != 0) {
            json["visitedLocations"] = JsonArray(jsonArray)
        }
    }

    /**
     * Writes recentLocations in order as {"id", "isFavorite"} objects under "location".
     */
    private fun writeRecentLocationsJson(json: MutableMap<String, JsonElement>) {
        Logger.debug("LocationManager", "writeRecentLocationsJson: " + locationManager.recentLocations.size)
        val jsonArray = mutableListOf<JsonElement>()
        json["location"] = JsonArray(jsonArray)

        // Duplicate ids are tracked only when throwErrors is on, and then they throw.
        val duplicateMap = if (DebugFlags.throwErrors) mutableListOf<String>() else null

        var lastFavoriteIndex: Int = -1
        var firstRecentIndex: Int = -1

        locationManager.recentLocations.indices.forEach { index ->
            val id = locationManager.recentLocations[index]
            val location = locationManager.recentLocationMap.get(id)
            // Every id in recentLocations must have a map entry, otherwise checkNotNull throws.
            checkNotNull(location)
            val item = mutableMapOf<String, JsonElement>()
            JsonUtil.putString(item, "id", id)

            val isFavorite = location.isFavorite

            if (isFavorite) {
                lastFavoriteIndex = index
            } else {
                if (!isFavorite) {
                    if (firstRecentIndex == -1) firstRecentIndex = index
                }
            }

            // Same order check as on read, but nothing is re-sorted here; the list is written as
            // it is.
            if (lastFavoriteIndex != -1 && firstRecentIndex != -1) {
                if (DebugFlags.isDebug) {
                    check(lastFavoriteIndex < firstRecentIndex){"Recent locations must be located below favorites"}
                }
                if (lastFavoriteIndex > firstRecentIndex) {
                    ErrorLog.putString("f_r", lastFavoriteIndex.toString() + ", " + firstRecentIndex)
                    ErrorLog.logException(java.lang.RuntimeException("Recent locations must be located below favorites"))
                }
            }
            // Only true is written; the reader treats a missing flag as false.
            if (isFavorite) JsonUtil.setBoolean(item, "isFavorite", true, false)

            if (DebugFlags.throwErrors) {
                if (duplicateMap!!.contains(id)) throw IllegalStateException("Duplicate location ${id}")
                duplicateMap.add(id)
            }

            jsonArray.add(JsonObject(item))
        }
    }

    /**
     * Layout: the property keys at the top level, plus "recentLocations": {"location": [...]},
     * matching what readJson expects.
     */
    fun formatJson(): String {
        val json = mutableMapOf<String, JsonElement>()
        writePropertiesJson(json)

        val recentJson = mutableMapOf<String, JsonElement>()
        writeRecentLocationsJson(recentJson)

        JsonUtil.put(json, "recentLocations", JsonObject(recentJson))

        return JsonUtil.format(JsonObject(json))

    }

    /**
     * Recent locations are read before properties, both with the same strict flag.
     */
    fun readJson(parent: JsonObject, strict: Boolean) {
        readRecentLocationsJson(JsonUtil.getJsonObject(parent,"recentLocations"), strict)
        readPropertiesJson(parent, strict)
    }

    fun scheduleWriteJson() {
        isJsonWritePending = true
        invalidate()
    }

    /**
     * Holds a fixed snapshot of one batch: parcels to insert (null if none), ids to delete, and
     * options JSON (null if unchanged).
     */
    private inner class WriteTask(private val infoParcels: List<LocationInfoParcel>?,
                                  private val deleteList: List<String>, private val jsonText: String?)
        : CoroutineTask(AppEnvironment.coroutineScope) {

        /**
         * One transaction handles deletions, then inserts, then the options row.
         */
        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                // A rollback is only logged; the batch's queues were already cleared and are not
                // restored.
                afterRollback { ErrorLog.logException(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved.")) }
                afterCommit { }

                for (id in this@WriteTask.deleteList) {
                    db.locationInfoQueries.delete(id)
                }

                if (this@WriteTask.infoParcels != null) for (infoParcel in this@WriteTask.infoParcels) {
                    // A failed insert is logged and caught here, so it does not leave the
                    // transaction block and later rows are still written.
                    try {
                        db.locationInfoQueries.insert(infoParcel.id, infoParcel.json)
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                    }
                }

                if (this@WriteTask.jsonText != null) {
                    // Stored under the option key "location".
                    db.optionsQueries.put("location", this@WriteTask.jsonText)
                }
            }
        }


    }

    /**
     * Runs on the checked thread after each WriteTask and either chains the next batch or ends the
     * write transaction.
     */
    private val onWriteTaskFinish = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            assertMainThread()
            val task = checkNotNull(currentWriteTask)
            Logger.debug(LOG_TAG, "LocationRepository.onWriteTaskFinish()")
            task.onFinishSignal.remove(this)
            // Only writeList is checked. Deletions or JSON queued meanwhile already set isInvalid,
            // and clearing currentWriteTask below hands them to validateAction.
            if (writeList.isEmpty()) {
                currentWriteTask = null
                writeTransactionTask.done()
            } else {
                Logger.debug(LOG_TAG, "restarting write task ...")
                // The follow-up task takes every pending queue and JSON. currentWriteTask stays
                // non-null, so writeTransactionTask keeps running.
                val writeTask = createWriteTaskIfRequired()
                if (writeTask != null) {
                    writeList = mutableListOf()
                    currentWriteTask = writeTask
                    writeTask.start()
                }
            }
        }
    }


    /**
     * One info's id with its serialized JSON, built before the WriteTask starts.
     */
    data class LocationInfoParcel(val id: String, val json: String){
        companion object {
            fun listFromIds(ids: List<String>): List<LocationInfoParcel> {
                val result = mutableListOf<LocationInfoParcel>()
                ids.forEach {
                    val info = LocationInfoCache.get(it)
                    result.add(LocationInfoParcel(it, info.toJsonString()))
                }
                return result
            }
        }
    }
}
