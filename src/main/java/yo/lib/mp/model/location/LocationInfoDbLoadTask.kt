/*
 * Loads one LocationInfo by id from the options database and places it in LocationInfoCache. doRun
 * first runs a DbTransaction synchronously, which reads and parses the JSON row and, for a
 * district, also its city's row. It then posts to the controller thread, where the city is put
 * before the district, info is set and the task finishes. Because auto-finish is off, the task
 * ends only through errorFinish or done. A missing row finishes successfully with info left null.
 */
package yo.lib.mp.model.location

import core.AppEnvironment
import core.Logger
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationInfoDbLoadTask(val id: String) : CoroutineTask(AppEnvironment.coroutineScope) {
    var info: LocationInfo? = null

    init {
        // doRun returns before the posted block runs, so the task must stay open until done() is
        // called there.
        isAutoFinish = false
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        // info is reset to null here, so it can only be read before this runs.
        info = null
    }

    override fun doRetry(isRepeat: Boolean) {
        super.doRetry(isRepeat)
    }

    override fun doRun() {
        try {
            val t = this
            val transaction =  DbTransaction(id)
            transaction.run()
            // A task cancelled during the transaction returns without calling done or errorFinish.
            if (isCancelled) return
            val error = transaction.error
            if (error != null) {
                errorFinish(error)
                return
            }
            val info = transaction.info
            if (info == null) {
                done()
                return
            }

            // The cache checks the controller thread, so puts and completion happen in a block
            // posted there.
            AppEnvironment.threadController.post {
                val cityInfo = transaction.cityInfo
                if (cityInfo != null) {
                    // The city goes in first because put throws for a district whose city is not
                    // yet cached.
                    LocationInfoCache.put(cityInfo)
                }
                LocationInfoCache.put(info)
                t.info = info
                t.done()
            }
        } catch (e: Exception) {
            Logger.error(e.stackTraceToString())
            throw e
        }
    }

    /**
     * Results are left in the fields. Error set means failure; no error and no info means no row
     * for the id.
     */
    class DbTransaction(val id: String) : Runnable {
        var error: RsError? = null
        var info: LocationInfo? = null
        var cityInfo: LocationInfo? = null

        override fun run() {
            val db = MpOptionsDatabaseAccess.db
            try {
                db.transaction {
                    // Exceptions inside the block are rethrown and roll the transaction back, and
                    // this callback turns that into a generic error.
                    afterRollback {
                        val exception = IllegalStateException(
                            "jsonMap transaction error, LocationInfo was not loaded, id=" + id + "."
                        )
                        ErrorLog.logException(exception)
                        error = RsError("error", "Error")
                    }
                    afterCommit {
                    }
                    try {
                        val map = db.locationInfoQueries.selectById(id).executeAsOneOrNull()
                        if (map == null) {
                            // Leaves both info and error null, which doRun treats as a finish
                            // without info.
                            return@transaction
                        }
                        info = LocationInfo.Companion.parseJsonString(map.json)
                        if (info == null) {
                            error = RsError("error", "Parse location json error")
                            return@transaction
                        }
                        if (info!!.serverInfo.isDistrict()) {
                            // The district's city row is read in the same transaction, by its
                            // normalized id.
                            val cityId = LocationId.normalizeId(info!!.serverInfo.requireCityId())
                            val cityMap = db.locationInfoQueries.selectById(cityId).executeAsOneOrNull()
                            if (cityMap == null) {
                                error = RsError("city not found for $cityId")
                                return@transaction
                            }
                            cityInfo = LocationInfo.Companion.parseJsonString(cityMap.json)
                            // Assigned before the null check, so after a city parse failure the
                            // district's cityInfo is null and error is set.
                            info!!.cityInfo = cityInfo
                            if (cityInfo == null) {
                                error = RsError("error", "Parse json error")
                                return@transaction
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error(e.stackTraceToString())
                        throw e
                    }
                }
            } catch (e: Exception) {
                // Logged and not rethrown, so run returns normally; error comes from the
                // afterRollback callback.
                ErrorLog.logException(e)
            }
        }
    }
}
