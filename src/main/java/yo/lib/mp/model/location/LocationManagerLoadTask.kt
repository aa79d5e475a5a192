/*
 * Loads the location manager's saved state from the options database and rebuilds the shared
 * LocationInfoCache as a composite task. doInit marks the cache as loading and queues a
 * DbLoadTask, which in a coroutine reads the "location" options row and, under the ALL policy,
 * every stored location info row. Its finish callback, onDbLoadFinish, clears the manager and the
 * cache, fills the cache, lets the repository read the JSON and adds a fixed location. Depending
 * on the policy it then either queues a load of the home location or seeds default locations on a
 * first run. It ends by enabling saving, applying the manager and waiting for any running write
 * transaction, and once finished the manager's reference to this task is cleared.
 */
package yo.lib.mp.model.location

import core.AppEnvironment
import core.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WaitTask
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Works on the given locationManager, which is told through setLoadTask(null) when this task ends.
 */
class LocationManagerLoadTask(val locationManager: LocationManager) : CompositeTask() {
    /**
     * If true, default locations will be added if no locations exist on load time.
     */
    private var isFirstTimeLoad: Boolean = false

    /**
     * Must be set before doInit runs, because it is copied into the DbLoadTask there and read
     * again in onDbLoadFinish.
     */
    var infoLoadPolicy: InfoLoadPolicy = InfoLoadPolicy.ALL

    /**
     * Adds locations that new app user will have on his first run.
     */
    private fun addDefaultLocations() {
        Logger.info("addDefaultLocations()")
        // The status is set before anything is parsed, so it is already GLOBAL_ADDED even if
        // parsing below throws.
        locationManager.defaultLocationsStatus = LocationManager.DefaultLocationsStatus.GLOBAL_ADDED
        val list = ArrayList<String>()
        val content = JsonUtil.parse(
            """
            {
                "location" :[
                {
                 "landscape": "com.yowindow.town",
				  "demo": "true",
                 "server": {
                     "id": "gn:3067696",
                     "name": "Prague",
                     "path": "3077311/3067695/3067696",
                     "latitude": "50.09",
                     "longitude": "14.42",
                     "e_time_zone": "2:00",
                     "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
                     "icao_id": "LKKB",
                     "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
                    }
                },
                {
				     "demo": "true",
                    "server": {
        "icao_distance": "1.82548",
        "id": "5128581",
        "latitude": "40.71",
        "longitude": "-74.01",
        "season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
        "p": "8175133",
        "e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
        "elevation": "57",
        "e_time_zone": "-5:00",
        "path": "6252001/5128638/5128581",
        "landscapes": {
            "l": [
            {
                "id": "640",
                "name": "Empire State Building",
                "v": "9",
                "geoname_id": "5128581"
            },
            {
                "id": "150",
                "name": "Liberty Statue",
                "geoname_id": "5128581"
            },
            {
                "id": "203",
                "name": "Lower Manhattan",
                "geoname_id": "5128581"
            },
            {
                "geoname_id": "5128581",
                "name": "New York skyline",
                "id": "204"
            },
            {
                "id": "210",
                "name": "Brooklyn Bridge",
                "geoname_id": "5128581"
            },
            {
                "id": "147",
                "name": "Chrysler Building",
                "geoname_id": "5128581"
            }
            ]
        },
        "country_name": "United States",
        "icao_name": "MANHATTAN/DWNTWN",
        "name": "New York",
        "icao_id": "KJRB"
    }
                },
                 {
                     "landscape": "com.yowindow.valley",
				      "demo": "true",
                     "server": {
                         "id": "gn:2775220",
                         "name": "Innsbruck",
                         "path": "2782113/2763586/2775220",
                         "latitude": "47.26",
                         "longitude": "11.39",
                         "e_time_zone": "2:00",
                         "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                         "icao_id": "LOWI",
                         "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                         "currentProviderId": "metar",
                         "forecastProviderId": "yrno"
                     }
                 },


                {
                    "landscape": "com.yowindow.oriental",
				     "demo": "true",
				    "server": {
                        "id": "gn:1850147",
                        "name": "Tokyo",
                        "path": "1861060/1850144/1850147",
                        "latitude": "35.61",
                        "longitude": "139.58",
                        "e_time_zone": "9:00",
                        "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                        "icao": "RJTT",
                        "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
                    }
                },
                {
                    "landscape": "com.yowindow.seaside",
				     "demo": "true",
				    "server": {
                        "id": "gn:5368361",
                        "name": "Los Angeles",
                        "path": "6252001/5332921/5368361",
                        "latitude": "34.05",
                        "longitude": "-118.24",
                        "e_time_zone": "-8:00",
                        "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                        "icao": "KCQT",
                        "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
                    }
                },
                {
          "demo": "true",
          "server": {
            "id": "2643743",
            "name": "London",
            "path": "2635167/6269131/2643743",
            "latitude": "51.51",
            "longitude": "-0.13",
            "p": "7556900",
            "elevation": "25",
            "country_name": "United Kingdom",
            "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
            "e_time_zone": "01:00",
            "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
            "feature_code": "PPLC",
            "icao_id": "EGRB",
            "landscapes": {
                "l": [
                {
                    "id": "1717",
                        "v": "2",
                    "name": "Shard and Bridge Tower",
                    "geoname_id": "2643743"
                },
                {
                    "id": "558",
                        "geoname_id": "2643743",
                    "v": "3",
                    "name": "Parliament"
                },
                {
                    "name": "Saint Paul Cathedral",
                        "v": "3",
                    "geoname_id": "2643743",
                    "id": "504"
                },
                {
                    "geoname_id": "2643743",
                        "v": "2",
                    "name": "Ayuntamiento",
                    "id": "1852"
                },
                {
                    "id": "506",
                        "geoname_id": "2643743",
                    "name": "Tower Bridge",
                    "v": "3"
                },
                {
                    "id": "505",
                        "geoname_id": "2643743",
                    "v": "2",
                    "name": "Tower"
                },
                {
                    "v": "2",
                        "name": "London skyline",
                    "geoname_id": "2643743",
                    "id": "502"
                },
                {
                    "geoname_id": "2643743",
                        "name": "Buckingham Palace",
                    "v": "2",
                    "id": "501"
                },
                {
                    "id": "1851",
                        "name": "North Bank",
                    "v": "2",
                    "geoname_id": "2643743"
                },
                {
                    "name": "The Shard 2",
                        "geoname_id": "2643743",
                    "id": "2223"
                }
    ]
            }
            }
            }
    ]
               }
    """
        ).jsonObject
        // The cast throws if the "location" key is absent or is not an array.
        val locations = JsonUtil.getElement(content, "location") as JsonArray
        for (locationObject in locations) {
            // Each entry is parsed into a fresh info, its id is collected in array order, and the
            // info is cached so the recents added below can find it.
            val locationInfo = LocationInfo(null)
            locationInfo.readJson(locationObject)
            list += locationInfo.id
            LocationInfoCache.put(locationInfo)
        }
        locationManager.addRecents(list, false)
    }

    /**
     * Puts the infos read from the database into LocationInfoCache and links each district to its
     * city; must be called on the thread AppEnvironment.threadController checks.
     */
    private fun addLocationInfos(infos: HashMap<String, LocationInfo>) {
        AppEnvironment.threadController.checkThread()
        // Cities are looked up in infoMap below, so a city taken from there is the same object
        // that later comes up under its own key.
        val infoMap = LinkedHashMap<String, LocationInfo>()
        for (entry in infos) {
            infoMap[entry.key] = entry.value.copy()
        }
        for ((key, info) in infoMap) {
            info.setThreadController(AppEnvironment.threadController)
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict()) {
                // A district is linked to its city info, taken from the cache or from the loaded infos
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                // The cache is checked first, and only then the infos being loaded.
                var cityInfo = LocationInfoCache.getOrNull(cityId)
                cityInfo?.setThreadController(AppEnvironment.threadController)
                if (cityInfo == null) {
                    cityInfo = infoMap[cityId]
                    if (cityInfo == null) {
                        ErrorLog.putString("id", key)
                        ErrorLog.putString("cityId", cityId)
                        ErrorLog.logException(IllegalStateException("cityInfo missing"))
                        // A missing city skips only this entry; the infos after it are still cached.
                        continue
                    }
                    // The city is cached as soon as it is found, so when the loop reaches the
                    // city's own key the check at the end of the loop finds it and skips it.
                    LocationInfoCache.put(cityInfo)
                }
                info.cityInfo = cityInfo
            }
            // An existing cache entry is never replaced, for example a city already put while
            // handling one of its districts.
            if (LocationInfoCache.getOrNull(key) == null) {
                LocationInfoCache.put(info)
            }
        }
    }

    /**
     * Makes sure the hard-coded location is in the cache and returns at once if its id is already
     * present.
     */
    private fun addOxfordIfMissing() {
        if (LocationInfoCache.getOrNull("gn:2640729") != null) return
        val data = JsonUtil.parse("""
        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }
    """
        ).jsonObject
        val info = LocationInfo(null)
        // A false result from readJson means the built-in JSON could not be read, and the whole
        // load fails with this exception.
        if (!info.readJson(data)) throw RuntimeException("oxford data are broken")
        LocationInfoCache.put(info)
    }

    /**
     * Runs when DbLoadTask finishes and turns its results into manager and cache state; the order
     * of the steps below matters.
     */
    private fun onDbLoadFinish(e: TaskEvent) {
        val task = e.taskTarget as DbLoadTask
        // Both are cleared first, so state left over from an earlier load cannot mix with what is
        // read now.
        locationManager.clear()
        LocationInfoCache.clear()
        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
            // Under HOME the DbLoadTask leaves locationMap empty, so there would be nothing to
            // add.
            addLocationInfos(task.locationMap)
        }
        val json = task.json
        if (json != null) {
            locationManager.repository.readJson(json, infoLoadPolicy == InfoLoadPolicy.ALL)
        }
        // Worked out before addOxfordIfMissing, because that call always leaves the cache
        // non-empty. On a fresh install with no info rows under ALL the cache is empty here, so
        // this is true and defaults are added below.
        isFirstTimeLoad = infoLoadPolicy == InfoLoadPolicy.ALL && LocationInfoCache.map.isEmpty()
        // Loading is marked as done before the fixed and default locations are put into the cache.
        LocationInfoCache.isLoading = false
        addOxfordIfMissing()
        when (infoLoadPolicy) {
            InfoLoadPolicy.HOME -> {
                val homeId = locationManager.resolveHomeId()
                // A pending home change in the delta is saved and cleared while the home info
                // loads, and the finish callback puts the saved value back.
                val isHomeChangePending = locationManager.delta?.home ?: false
                Logger.info("load home info, homeId=$homeId, isHomeChangePending=$isHomeChangePending")
                if (isHomeChangePending) locationManager.delta?.home = false
                val loadTask = LocationInfoLoadTask(homeId)
                loadTask.isLocationExpectedOnDisk = true
                loadTask.onFinishCallbackFun = {
                    locationManager.delta?.home = isHomeChangePending
                }
                add(loadTask)
            }

            // Defaults are added only on a first-time load; under HOME isFirstTimeLoad is always
            // false.
            InfoLoadPolicy.ALL -> if (isFirstTimeLoad) {
                addDefaultLocations()
            }
        }
        // When reading the repository found recents without info, the recents are marked as
        // changed in the manager's delta.
        if (locationManager.repository.isInfoMissingForRecentOnRead) {
            locationManager.requestDelta().recents = true
        }
        // Saving is switched on only once the loaded state is in place, just before apply.
        locationManager.repository.isSaveEnabled = true
        locationManager.apply()

        // The transaction is read from YoModel.locationManager, not from the constructor argument;
        // the WaitTask keeps this composite from finishing while that transaction runs.
        val writeTransactionTask = YoModel.locationManager.repository.writeTransactionTask
        if (writeTransactionTask.isRunning) add(WaitTask(writeTransactionTask))
    }

    /**
     * Runs after the task finishes, whether or not it succeeded, and clears the manager's
     * reference to it.
     */
    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.setLoadTask(null)
    }


    /**
     * Only the database read is queued here; further child tasks are added from onDbLoadFinish
     * once it is known what is needed.
     */
    override fun doInit() {
        LocationInfoCache.isLoading = true
        val task = DbLoadTask()
        task.infoLoadPolicy = infoLoadPolicy
        task.onFinishCallbackFun = ::onDbLoadFinish
        add(task)
    }

    /**
     * Nothing to do on finish; clean-up happens in doAfterFinish.
     */
    override fun doFinish(e: TaskEvent) {
    }

    /**
     * Reads the raw location data in a coroutine on AppEnvironment.coroutineScope. The results
     * live in json and locationMap only until doAfterFinish clears them, so they must be read in
     * the finish callback.
     */
    class DbLoadTask : CoroutineTask(AppEnvironment.coroutineScope) {
        var json: JsonObject? = null
        val locationMap = HashMap<String, LocationInfo>()

        /**
         * lateinit: reading it in doRun before it is set throws, so the owner sets it before
         * adding the task.
         */
        lateinit var infoLoadPolicy: InfoLoadPolicy

        /**
         * The parsed data are dropped after finishing so this task does not keep them in memory.
         */
        override fun doAfterFinish() {
            super.doAfterFinish()
            json = null
            locationMap.clear()
        }

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            try {
                db.transaction {
                    // On rollback the error is logged and the task ends through errorFinish, which
                    // is the only way a failed read reaches the task's result.
                    afterRollback {
                        ErrorLog.logException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        errorFinish(RsError("error", "Error"))
                    }
                    afterCommit {
                    }
                    try {
                        // A single row keyed "location"; when it is missing, json stays null and
                        // the repository read is skipped.
                        val jsonRow = db.optionsQueries.selectByKey("location").executeAsOneOrNull()
                        val jsonString = jsonRow?.value
                        if (jsonString != null) {
                            json = JsonUtil.parseObject(jsonString)
                        }
                        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
                            val list = db.locationInfoQueries.selectAll().executeAsList()
                            for (row in list) {
                                // Rows whose JSON cannot be parsed give null and are left out of
                                // locationMap.
                                val info = LocationInfo.parseJsonString(row.json)
                                if (info != null) {
                                    locationMap[row.id] = info
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // The exception is logged and then thrown again so the transaction rolls
                        // back and the afterRollback handler runs.
                        Logger.error(e.stackTraceToString())
                        throw e
                    }
                }
            } catch (e: Exception) {
                // The rethrown exception is logged again here and goes no further, so doRun
                // returns normally and the error result comes only from afterRollback.
                ErrorLog.logException(e)
            }
        }
    }

    /**
     * Chooses how much location info a load reads from the database and what it does afterwards:
     * ALL fills the cache from every stored row and may add default locations, while HOME queues a
     * load of the home location alone.
     */
    enum class InfoLoadPolicy {
        /**
         * Load all.
         */
        ALL,

        /**
         * Load home only.
         */
        HOME
    }
}
