/*
 * Keeps one location's forecast as a single time-ordered list of intervals, filled from the
 * weather cache and queried by moment. A cache change, a provider change or a location change on
 * the app thread runs loadCacheRecords, which starts an UpdateFromCacheTask to read a long-term
 * record and, for some providers, a nowcasting record. When that task succeeds, cacheRecordsReady
 * runs on the location's thread and does these steps in order: it resets all derived state, reads
 * the long-term record, puts the 15-minute nowcasting intervals in front of it and trims any
 * overlap, builds the hour grid, then dispatches onChange. Lookups by moment try the nowcasting
 * slots first and then the hour grid. A timer sets isExpired once the long-term data is older than
 * the expiration age.
 */
package yo.lib.mp.model.location.weather

import core.AppEnvironment
import core.DebugFlags
import core.Logger

import kotlinx.serialization.json.JsonObject

import landscape.tasks.ErrorLog

import o7.GmtRange
import time.TimeUtil
import time.Timer

import rs.lib.mp.RsError
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NewTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.util.findForecastIntervalsFor
import yo.lib.mp.model.yodata.YoNumber

class ForecastWeather(private val location: Location) {
    /**
     * Replaced with the record's link each time a loaded long-term record is read, and returned by
     * getWeatherLink.
     */
    private var weatherLink: WeatherLink = WeatherLink()
    private val threadController = location.threadController

    var onChange = Signal<Event>()
    var onNewTask = Signal<NewTask>()
    private var isDisposed = false
    /**
     * Passed to every weather request this class builds, for both forecast and nowcasting, and set
     * through setMainProviderId.
     */
    private var mainProviderId: String? = null
    /**
     * A new value rebuilds the request so the auto-updater uses the new delay, but only once the
     * location has a main id, because createRequest throws without one.
     */
    var downloadDelay: Long = 0.toLong()
        set(v) {
            if (field == v) return
            field = v
            if (location.mainId == null) return
            val request = createRequest()
            autoUpdater.setRequest(request)
        }

    /**
     * Covers only the nowcasting intervals at the head of forecastIntervals; null means no
     * nowcasting is merged and lookups go straight to the hour grid.
     */
    private var nowcastingGmtRange: GmtRange? = null
    /**
     * Does not contain nowcasting points
     */
    var longTermGmtRange: GmtRange? = null
        private set
    var lastResponseLongtermProviderId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
    var lastResponseNowcastingProviderId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
    /**
     * One entry per whole hour, counted from the hour of the first long-term interval, each
     * holding that interval's index in forecastIntervals.
     */
    private var hourGrid: List<Long>? = null
    /**
     * Index of the last nowcasting interval in forecastIntervals, or -1 when none, so long-term
     * intervals start at this value plus one.
     */
    private var nowcastingEndIndex: Int = 0
    /**
     * Ticks after the delay set in updateExpired, and tickExpired then marks the weather expired.
     */
    private val expirationTimer = Timer(1000, 1)

    /**
     * Time when Longterm weather update was received
     */
    var longtermUpdateTime: Long = 0
        get() {
            threadController.checkThread()
            return field
        }
        private set

    /**
     * Reused on every findTemperatureForGmt call as scratch space for interpolation, so the result
     * is read out before the call returns.
     */
    private val tempYoNumber = YoNumber()


    /**
     * The cache read in progress; a new read cancels it first, so only the latest read reaches
     * cacheRecordsReady.
     */
    private var cacheLoadTask: UpdateFromCacheTask? = null
    /**
     * When set, the next cache read parses this JSON as the long-term record and skips both the
     * cache and nowcasting, and the whole location is marked changed.
     */
    var debugJson: JsonObject? = null
        set(v) {
            field = v
            location.delta.all = true
        }
    /**
     * Only a real change is forwarded, turning the auto-updater on or off.
     */
    var isAutoUpdate: Boolean = false
        set(v) {
            if (field == v) return
            field = v
            threadController.checkThread()
            autoUpdater.setEnabled(v)
        }

    var downloadLongtermGmt: Long = 0
    /**
     * Means weather is outdated
     */
    var isExpired: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        set(v) {
            threadController.checkThread()
            if (field == v) return
            field = v
            val e = DataEvent("change", Any())
            this.onChange.dispatch(e)
        }
    /**
     * Nowcasting intervals first, then long-term intervals; a new list is assigned on each read
     * instead of changing the old one in place.
     */
    var forecastIntervals: List<WeatherInterval> = ArrayList()
        get() {
            threadController.checkThread()
            return field
        }
    /**
     * The long-term record's finish time; findForecastDayCount uses the range end when this is 0.
     */
    private var finishTime: Long = 0
        get() {
            threadController.checkThread()
            return field
        }
    var error: RsError? = null
    /**
     * Set from the long-term intervals, or from the nowcasting range when there is no long-term
     * data. It is a separate object from longTermGmtRange, so trimming that range later does not
     * move this one.
     */
    var gmtRange: GmtRange? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    val autoUpdater = WeatherUpdater(location)
        get() {
            threadController.checkThread()
            return field
        }

    private val tickExpired = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            this@ForecastWeather.isExpired = true
        }
    }

    private val onWeatherLoadTaskLaunch = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            this@ForecastWeather.weatherLoadTaskLaunch(value)
        }
    }

    private val onWeatherCacheChange = object : EventListener<WeatherCache.WeatherCacheChangeEvent> {
        override fun onEvent(value: WeatherCache.WeatherCacheChangeEvent) {
            this@ForecastWeather.weatherCacheChange(value)
        }
    }

    private val onGlobalProviderChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@ForecastWeather.globalProviderChange()
        }
    }

    /**
     * Thread checks differ across the class: the WeatherManager listeners are added by a post to
     * the app thread, while the getters check the location's own thread controller.
     */
    init {
        Logger.info("ForecastWeather()")
        autoUpdater.name = "forecast/" + location.name
        expirationTimer.onTick.add(tickExpired)
        AppEnvironment.threadController.post {
            WeatherManager.onNewTask.add(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.add(onWeatherCacheChange)
            WeatherManager.onChange.add(onGlobalProviderChange)
        }
    }

    /**
     * Maps each hour to the long-term interval covering it. For example, with nowcasting at
     * indexes 0..2, index 3 spanning three hours and index 4 spanning one hour, the grid is
     * [3,3,3,4].
     */
    private fun buildHourGrid() {
        threadController.checkThread()

        val forecastPointCount = forecastIntervals.size
        // Starts at the first long-term interval, because the nowcasting intervals are handled by
        // findFpIndexInNowcasting.
        var firstIndex = if (nowcastingEndIndex != -1)
            nowcastingEndIndex + 1
        else
            0
        if (forecastIntervals.isEmpty()) return
        if (firstIndex >= forecastIntervals.size) return
        val grid = ArrayList<Long>()
        // The grid is published before it is filled, so an empty or partial grid stays in place if
        // the loop stops early.
        hourGrid = grid
        val startHour = TimeUtil.toHours(forecastIntervals[firstIndex].start)
        if (forecastPointCount > 500 || forecastPointCount < 0) {
            throw IllegalStateException("forecastPointCount is too big, value=$forecastPointCount")
        }
        while (firstIndex < forecastPointCount) {
            val p = this.forecastIntervals[firstIndex]
            val from = p.start
            val to = p.end
            if (from > to) {
                ErrorLog.putString("from", TimeUtil.formatTime(from))
                ErrorLog.putString("to", TimeUtil.formatTime(to))
                ErrorLog.logException(IllegalStateException("forecast interval, from > to"))
                break
            }
            val fromHours = TimeUtil.toHours(from)
            val toHours = TimeUtil.toHours(to)
            val nh = toHours - fromHours
            // A gap between intervals makes the expected index run ahead of the grid size; the
            // mismatch is only logged, and the later entries then sit at earlier hours.
            val expectedHourIndex = fromHours - startHour
            val actualHourIndex = grid.size.toLong()
            if (expectedHourIndex != actualHourIndex) {
                ErrorLog.putLong("expectedHourIndex", expectedHourIndex)
                ErrorLog.putInt("grid.length", grid.size)
                ErrorLog.logException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval over 100 hours adds nothing to the grid; it throws only when
            // DebugFlags.throwErrors is on, and otherwise it is logged.
            if (nh > 100) {
                ErrorLog.putLong("nhours", nh)
                ErrorLog.putString("from", TimeUtil.formatTime(from))
                ErrorLog.putString("to", TimeUtil.formatTime(to))
                ErrorLog.putString("location", location.id)
                ErrorLog.putString("name", location.info?.name)
                val e = IllegalStateException("nhours is too big")
                if (DebugFlags.throwErrors) throw e
                ErrorLog.logException(e)
            } else {
                pushPointIndexToGrid(grid, nh, firstIndex.toLong())
            }
            firstIndex++
        }
    }

    /**
     * The order of steps matters: nowcasting must be merged after the long-term read, because it
     * trims those intervals, and the grid must be built after both, because it relies on
     * nowcastingEndIndex.
     */
    private fun cacheRecordsReady(task: UpdateFromCacheTask) {
        threadController.checkThread()
        this.gmtRange = null
        this.nowcastingGmtRange = null
        this.longTermGmtRange = null
        this.hourGrid = null
        error = null
        finishTime = 0
        forecastIntervals = ArrayList()
        val nowcastingRecord = task.nowcastingRecord
        val longtermRecord = task.longtermRecord
        // Reset before reading, so if no nowcasting is merged the grid starts at index 0.
        nowcastingEndIndex = -1
        if (nowcastingRecord == null && longtermRecord == null) {
            val e = DataEvent("change", Any())
            this.onChange.dispatch(e)
            return
        }

        if (longtermRecord != null) {
            readLongterm(longtermRecord)
        }
        // Debug JSON stands in for all the data, so nowcasting is left out even if a nowcasting
        // record was loaded.
        if (debugJson == null && nowcastingRecord != null) {
            readNowcasting(nowcastingRecord)
        }

        // The grid is built only when a long-term record exists; with nowcasting alone, lookups
        // rely on the nowcasting range only.
        if (task.longtermRecord != null) {
            buildHourGrid()
        }
        val e = DataEvent("change", Any())
        this.onChange.dispatch(e)
    }

    /**
     * Returns the interval index for a moment from the hour grid, or -1 when there is no grid or
     * range or the hour falls outside the grid.
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        val range = this.longTermGmtRange ?: return -1
        val hourGrid = this.hourGrid ?: return -1
        // The range start is floored to its whole hour first. For example, with the start at 10:20
        // the hours are counted from 10:00, so 12:30 gives 2.5, which floors to grid slot 2.
        val hindex = Math.floor((gmt - range.start / 3600000L * 3600000L) / 1000.0f / 60.0f / 60.0).toInt()
        return if (hindex < 0 || hindex > hourGrid.size - 1) -1 else hourGrid[hindex].toInt()
    }

    /**
     * Finds nowcasting point index for a given moment. Assumes nowcasting points
     * are 15 minutes long and next to one another, with no breaks.
     *
     * @return index in forecastIntervals array, -1 if not found
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        // Callers check that nowcastingGmtRange is not null before calling, so this throws only if
        // that order is broken.
        val range = this.nowcastingGmtRange ?: throw NullPointerException("range is null")
        val rstart = range.start
        if (gmt < rstart || gmt >= range.end) return -1
        // Whole 15-minute steps from the range start. For example, a start of 12:00 and a moment
        // of 12:40 give 40/15, which is index 2.
        val fpIndex = ((gmt - rstart) / (INTERVAL_MINUTE_COUNT * 60 * 1000L)).toInt()
        return fpIndex
    }

    /**
     * Runs on the app thread, reloading from the cache, starting a network load, and handing the
     * new request to the auto-updater on the location's thread.
     */
    private fun globalProviderChange() {
        AppEnvironment.threadController.checkThread()
        if (location.mainId == null) return
        loadCacheRecords()
        loadWeatherTask(false, -1, false).start()
        val request = createRequest()
        // The request is built here on the app thread, because createRequest checks that thread,
        // and only the setRequest call is posted.
        threadController.post { autoUpdater.setRequest(request) }
    }

    private fun loadCacheRecords() {
        AppEnvironment.threadController.checkThread()
        val task = UpdateFromCacheTask(this)
        // Clears the field when the task finishes so a finished task is never cancelled again.
        task.onFinishCallbackFun = { cacheLoadTask = null }
        if (this.cacheLoadTask != null) {
            this.cacheLoadTask!!.cancel()
        }
        this.cacheLoadTask = task
        task.start()
    }

    /**
     * Adds value repeatCount times; a count of zero or less adds nothing.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, repeatCount: Long, value: Long) {
        threadController.checkThread()
        for (i in 0 until repeatCount) {
            grid.add(value)
        }
    }

    /**
     * Copies a long-term cache record into the fields. An error on the record is kept even if its
     * weather was not loaded, and in that case the intervals stay empty.
     */
    private fun readLongterm(cacheRecord: WeatherCacheRecord) {
        threadController.checkThread()
        val err = cacheRecord.error
        if (err != null) this.error = err
        val record = cacheRecord as ForecastWeatherRecord
        if (!record.isWeatherLoaded) return
        this.lastResponseLongtermProviderId = record.sourceProviderId
        this.weatherLink = record.link
        this.downloadLongtermGmt = cacheRecord.downloadTimeAsDate
        this.forecastIntervals = record.intervals
        // With empty intervals the ranges stay null and updateExpired is not called, so the
        // previous expiry state and timer stay as they were.
        if (forecastIntervals.isEmpty()) {
            Logger.warning("forecastIntervals are empty, skipped")
            return
        }
        this.finishTime = record.finish
        val firstP = forecastIntervals[0]
        val lastP = forecastIntervals[forecastIntervals.size - 1]
        if (firstP.start == 0L || lastP.end == 0L) {
            ErrorLog.logException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        // Two separate GmtRange objects are built, so later trimming of longTermGmtRange leaves
        // gmtRange unchanged.
        this.longTermGmtRange = GmtRange(firstP.start, lastP.end)
        this.gmtRange = GmtRange(firstP.start, lastP.end)

        this.longtermUpdateTime = record.updateTime
        updateExpired()
    }

    /**
     * Checks that the nowcasting intervals are exactly 15 minutes long and follow one another
     * without gaps. It then puts them in front of the long-term intervals and cuts off the
     * long-term data they overlap.
     */
    private fun readNowcasting(cacheRecord: WeatherCacheRecord) {
        threadController.checkThread()
        val record = cacheRecord as ForecastWeatherRecord
        val intervals = record.intervals
        if (intervals.isEmpty()) return
        val firstInterval = intervals[0]
        val lastInterval = intervals[intervals.size - 1]
        if (TimeUtil.isUndefined(firstInterval.start) || TimeUtil.isUndefined(lastInterval.end)) {
            ErrorLog.logException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        this.lastResponseNowcastingProviderId = cacheRecord.sourceProviderId
        val current = location.weather.current
        val currentVisibility = current.weather.visibility

        var prev: WeatherInterval? = null
        for (interval in intervals) {
            val delta = interval.end - interval.start
            // Any interval of the wrong length, or any gap, drops the whole nowcasting record;
            // that is required because findFpIndexInNowcasting computes indexes by plain division.
            if (delta != INTERVAL_MINUTE_COUNT * 60 * 1000L) {
                ErrorLog.putString("start", TimeUtil.formatTime(interval.start))
                ErrorLog.putString("end", TimeUtil.formatTime(interval.end))
                ErrorLog.putLong("lengthMs", delta)
                ErrorLog.logException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            if (interval.start >= interval.end) {
                ErrorLog.putString("nowcasting.start", TimeUtil.formatTime(interval.start))
                ErrorLog.putString("nowcasting.end", TimeUtil.formatTime(interval.end))
                ErrorLog.logException(IllegalStateException("nowcastingInterval, start > end"))
            }
            if (prev != null && interval.start != prev.end) {
                ErrorLog.putString("start", TimeUtil.formatTime(interval.start))
                ErrorLog.putString("end", TimeUtil.formatTime(interval.end))
                ErrorLog.putLong("lengthMs", delta)
                ErrorLog.logException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }
            val itemVisibility = interval.weather.visibility
            // A nowcasting interval without visibility takes the current visibility when it starts
            // no more than one hour after the current weather's update time.
            if (currentVisibility.isProvided && !itemVisibility.isProvided && interval.start - current.updateTime <= 60 * 60 * 1000) {
                itemVisibility.set(currentVisibility)
            }
            prev = interval
        }
        // Set only after every interval passes the checks, so a rejected record leaves no
        // nowcasting range.
        this.nowcastingGmtRange = GmtRange(firstInterval.start, lastInterval.end)
        nowcastingEndIndex = intervals.size - 1
        // With no long-term data, the nowcasting intervals become the whole forecast and its only
        // range.
        if (this.longTermGmtRange == null) {
            this.gmtRange = nowcastingGmtRange
            this.forecastIntervals = intervals
            return
        }
        // An example of the merge, with nowcasting ending at 12:00: a long-term interval from
        // 10:00 to 11:00 is dropped, one from 11:00 to 14:00 becomes a copy from 12:00 to 14:00,
        // and one ending exactly at 12:00 shrinks to zero length and is skipped.
        val allIntervals: MutableList<WeatherInterval> = ArrayList(intervals)
        for (interval in forecastIntervals) {
            if (interval.end < lastInterval.end) {
                continue
            }
            // The overlapping interval is copied so the cached record's own interval is left
            // unchanged.
            if (interval.start < lastInterval.end) {
                val trimmedInterval = WeatherInterval(interval)
                trimmedInterval.requestId = "forecast"
                trimmedInterval.updateTime = longtermUpdateTime
                trimmedInterval.start = lastInterval.end
                // The long-term range start is moved to the trimmed start, which is also the
                // startHour the hour grid uses, so both count hours from the same point.
                this.longTermGmtRange?.start = lastInterval.end
                if (trimmedInterval.start > trimmedInterval.end) {
                    ErrorLog.putString("trimmed.start", TimeUtil.formatTime(trimmedInterval.start))
                    ErrorLog.putString("trimmed.end", TimeUtil.formatTime(trimmedInterval.end))
                    ErrorLog.logException(IllegalStateException("trimmedInterval, start > end"))
                } else if (trimmedInterval.start == trimmedInterval.end) {
                    continue
                }
                allIntervals.add(trimmedInterval)
                continue
            }
            allIntervals.add(interval)
        }
        this.forecastIntervals = allIntervals
    }

    /**
     * Clears expiry and re-arms the timer from the long-term update time. Once the update is 14
     * hours old (50400 s) the weather is expired at once; for example, an update 10 hours old arms
     * the timer for 14400 s plus one second.
     */
    private fun updateExpired() {
        threadController.checkThread()

        this.isExpired = false
        expirationTimer.reset()
        if (this.longtermUpdateTime == 0L) {
            return
        }

        val nowGmt = TimeUtil.nowGmt()
        val ageSec = ((nowGmt - this.longtermUpdateTime) / 1000.0f).toLong()
        // An update time in the future, such as when the clock is behind, leaves the weather not
        // expired and no timer armed.
        if (ageSec < 0) return

        val delaySec = EXPIRATION_AGE_SEC - ageSec
        if (delaySec < 0) {
            this.isExpired = true
            return
        }

        val millis = delaySec * 1000
        // one more second just to be sure that timer is fired after expiration time
        expirationTimer.delay = millis + 1000
        expirationTimer.repeatCount = 1
        expirationTimer.start()
    }

    /**
     * Reloads from the cache only for forecast changes that match the main location's resolved id,
     * or the location id of the geo-transient forecast record.
     */
    private fun weatherCacheChange(e: Event) {
        AppEnvironment.threadController.checkThread()
        val ce = e as WeatherCache.WeatherCacheChangeEvent
        val requestId = ce.requestId
        if (isDisposed) return

        if (location.mainId == null) return
        val mainResolvedId = location.mainResolvedId
        // The check runs inside the lookup callback, so the reload happens only after the geo
        // record has been found.
        YoModel.locationManager.findGeoTransientWeatherRecord("forecast") { record ->
            val posRecord = record as WeatherCacheRecord?
            if ("forecast" == requestId && (mainResolvedId == ce.resolvedId || posRecord?.locationId == ce.resolvedId)) {
                loadCacheRecords()
            }
        }
    }

    /**
     * Forwards the launch of a forecast load task for the main location to onNewTask listeners,
     * wrapped in a new NewTask.
     */
    private fun weatherLoadTaskLaunch(e: Event) {
        AppEnvironment.threadController.checkThread()
        if (isDisposed) return
        if (this.location.mainId == null) return
        val task = (e as NewTask).taskTarget as WeatherLoadTask
        val request = task.request
        val requestId = request.requestId
        val mainLocationInfo = location.mainInfo

        if (mainLocationInfo?.id == request.resolvedId) {
            if ("forecast" == requestId) {
                val newTask = NewTask(task)
                this.onNewTask.dispatch(newTask)
            }
        }
    }

    /**
     * Returns true if the intervals from now until the end of today contain at least one with precipitation
     */
    fun checkPrecipitationToday(): Boolean {
        val timeZone = location.requireInfo().timeZone
        val nowGmt = TimeUtil.nowGmt()
        val today = TimeUtil.getDayStart(TimeUtil.getLocalTime(timeZone))
        // The end of today in local time is converted to GMT, so the search covers from now until
        // local midnight.
        val tomorrow = TimeUtil.localToGmt(today + 86400000L, timeZone)
        val found = findForecastIntervals(nowGmt, tomorrow)
        var precipitationInterval: WeatherInterval? = null
        for (i in found) {
            val p = i.weather.sky.precipitation
            if (p.have()) {
                precipitationInterval = i
                break
            }
        }
        return precipitationInterval != null
    }

    /**
     * Throws when the location has no main id; callers such as the downloadDelay setter and
     * globalProviderChange check for this first.
     */
    fun createRequest(): WeatherRequest {
        AppEnvironment.threadController.checkThread()
        if (location.mainId == null) {
            throw IllegalArgumentException("location.mainId is null")
        }
        return createRequest(location.mainId)
    }

    /**
     * Returns the start of today in local time. If the forecast starts more than 5 days away from
     * it, the device date is treated as wrong and the forecast's local start time is returned
     * instead, without rounding it to a day start.
     */
    fun createTodayDate(): Long {
        threadController.checkThread()

        val timeZone = location.info?.timeZone ?: throw NullPointerException("location.info is null")
        val today = TimeUtil.getDayStart(TimeUtil.getLocalTime(timeZone))
        val forecastInterval = gmtRange ?: return today
        if (DebugFlags.skipDateCheck) {
            return today
        }
        val startLocal = TimeUtil.gmtToLocal(forecastInterval.start, timeZone)
        val daysBetween = TimeUtil.daysBetween(startLocal, today)
        if (daysBetween > 5) {
            ErrorLog.logException(IllegalStateException("Date is setWrong on computer probably"))
            return startLocal
        }
        return today
    }

    /**
     * Stops the timer and the auto-updater at once. The cached task is cancelled and the listeners
     * are removed by a post to the app thread, since those are owned there; isDisposed covers
     * events that arrive before that runs.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        expirationTimer.onTick.remove(tickExpired)
        expirationTimer.reset()
        autoUpdater.dispose()
        AppEnvironment.threadController.post {
            cacheLoadTask?.let {
                it.cancel()
                cacheLoadTask = null
            }
            WeatherManager.onNewTask.remove(onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.remove(onWeatherCacheChange)
            WeatherManager.onChange.remove(onGlobalProviderChange)
        }
    }

    /**
     * Returns 0 if there is no forecast
     */
    fun findForecastDayCount(): Int {
        threadController.checkThread()
        val forecastRange = gmtRange ?: return 0
        // This local copy hides the field on purpose, so the fallback to the range end does not
        // change the stored value.
        var finishTime = this.finishTime
        if (finishTime == 0L) {
            finishTime = forecastRange.end
        }

        val timeZone = this.location.info?.timeZone ?: throw IllegalStateException("location.info is null")
        val finishTimeLocal = TimeUtil.gmtToLocal(finishTime, timeZone)
        var finishLocal = finishTimeLocal

        // If the final hour is 15:00 or earlier, the final day is not counted
        val hour = TimeUtil.hourOfDay(finishTimeLocal)
        // For example, a forecast finishing at 14:00 on the third day after today is counted as
        // ending on the second day.
        if (hour <= 15) {
            finishLocal -= 86400000L
        }

        val today = createTodayDate()
        // The day count is the days between today and the adjusted finish, plus one. It is capped
        // at 30, set to 0 when it is over 15 while debugJson is set, and never goes below 0.
        var forecastDayCount = TimeUtil.daysBetween(finishLocal, today).toInt() + 1
        if (forecastDayCount > 30) {
            Logger.info("finishTime=" + TimeUtil.formatTime(finishLocal))
            Logger.info(".")
            Logger.warning("Unexpected day count")
            forecastDayCount = 30
        }

        if (forecastDayCount > 15 && debugJson != null) {
            Logger.warning("Unexpected day count because weather was not updated")
            forecastDayCount = 0
        }

        return if (forecastDayCount > 0) forecastDayCount else 0
    }

    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        threadController.checkThread()
        val i = findForecastPointIndexForGmt(gmt)
        return if (i == -1) null else forecastIntervals[i]
    }

    fun findForecastIntervals(start: Long, end: Long): List<WeatherInterval> {
        threadController.checkThread()
        return findForecastIntervalsFor(forecastIntervals, start, end)
    }

    /**
     * Nowcasting slots are tried first; an index past the end of the list is logged and the hour
     * grid is tried instead, and -1 means no interval was found.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        threadController.checkThread()
        if (gmt == 0L) return -1
        if (this.nowcastingGmtRange != null) {
            val fpIndex = findFpIndexInNowcasting(gmt)
            if (fpIndex > forecastIntervals.size - 1) {
                ErrorLog.putString("gmt", TimeUtil.formatTime(gmt))
                ErrorLog.putInt("result", fpIndex)
                ErrorLog.putInt("forecastIntervals.size()", forecastIntervals.size)
                ErrorLog.putString("forecastIntervals[0]", forecastIntervals[0].toString())
                ErrorLog.putString("forecastIntervals[size - 1]", forecastIntervals[forecastIntervals.size - 1].toString())
                ErrorLog.putString("nowcastingGmtRange", nowcastingGmtRange?.toString())
                ErrorLog.logException(IllegalStateException("Nowcasting index out of range"))
            } else if (fpIndex != -1) return fpIndex
        }
        return findFpIndexInHourGrid(gmt)
    }

    /**
     * Interpolates linearly toward the next interval's temperature. For example, a moment one hour
     * into an interval from 12:00 to 15:00 gives a rate of 1/3; the result is NaN when no interval
     * is found.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        threadController.checkThread()

        val i = findForecastIntervalForGmt(gmt) ?: return Float.NaN
        val interval: WeatherInterval = i

        var weather: MomentWeather = interval.weather
        tempYoNumber.value = weather.temperature.value
        val nextInterval = interval.next
        if (nextInterval != null) {
            val delta = gmt - interval.start
            val length = interval.end - interval.start
            val rate = delta.toFloat() / length
            val next = nextInterval.weather.temperature
            tempYoNumber.interpolate(next, rate)
        }
        return tempYoNumber.value.toFloat()
    }

    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        threadController.checkThread()
        val i = findForecastIntervalForGmt(gmt) ?: return null
        return i.weather
    }

    fun have(): Boolean {
        threadController.checkThread()
        return !forecastIntervals.isEmpty()
    }

    /**
     * Reuses a forecast load task that WeatherManager already has for the same location and
     * provider, in which case the new request settings are not applied to it. The result is
     * returned inside a CompositeTask that has not been started, so the caller must start it.
     */
    fun loadWeatherTask(isManualUpdate: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): Task {
        AppEnvironment.threadController.checkThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = isManualUpdate
        var task = WeatherManager.findWeatherTask(request.abstractId, "forecast", request.providerId)
        if (task == null) {
            task = WeatherLoadTask(request)
        } else if (isManualUpdate) {
            Logger.info("ForecastWeather, manual weather update skipped because the task is already running, request=$request")
        }

        val compositeTask = CompositeTask()
        compositeTask.add(task)
        return compositeTask
    }

    /**
     * Reloads from the cache and hands a new request to the auto-updater; it throws through
     * createRequest if the location has no main id.
     */
    fun locationChange() {
        AppEnvironment.threadController.checkThread()
        loadCacheRecords()
        val request = createRequest()
        threadController.post { autoUpdater.setRequest(request) }
    }

    fun resolveProviderId(): String? {
        return location.locationManager.resolveProviderId(location.mainId, "forecast")
    }

    /**
     * Every forecast request gets this class's main provider id, download delay and client item.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        AppEnvironment.threadController.checkThread()
        if (locationId == null) {
            throw IllegalArgumentException("locationId is null")
        }
        val request = location.locationManager.createWeatherRequest(locationId, "forecast", this.mainProviderId)
        request.downloadDelay = this.downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    /**
     * Marks the whole location changed but does not rebuild the auto-updater's request.
     */
    fun setMainProviderId(value: String?) {
        AppEnvironment.threadController.checkThread()
        if (mainProviderId == value) return
        mainProviderId = value
        location.delta.all = true
    }

    fun getWeatherLink(): WeatherLink {
        return weatherLink
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("provider=" + this.lastResponseLongtermProviderId + "\nexpired=" + isExpired + "\n")
        for (i in forecastIntervals.indices) {
            val p = forecastIntervals[i]
            sb.append(i)
            sb.append("  ")
            sb.append(p.toStringShallow())
            sb.append("\n\n")
        }
        return sb.toString()
    }

    /**
     * Short summary with the first forecast point
     */
    fun toStringFirstPoint(): String {
        threadController.checkThread()
        if (!have()) return "no"
        val sb = StringBuilder()
        sb.append("provider=" + this.lastResponseLongtermProviderId + "\nexpired=" + isExpired)
        if (!forecastIntervals.isEmpty()) {
            sb.append("\nfirst point\n")
            val point = forecastIntervals[0]
            sb.append(point.toString())
        }
        return sb.toString()
    }

    /**
     * Loads the long-term record and, when needed, the nowcasting record from the local cache
     * only, as subtasks. Each record is cloned when its subtask finishes, so the host reads copies
     * it can change during the merge.
     */
    class UpdateFromCacheTask(private val host: ForecastWeather) : CompositeTask() {
        var longtermRecord: WeatherCacheRecord? = null
        var nowcastingRecord: WeatherCacheRecord? = null

        val location: Location
            get() = host.location

        private val currentProviderId: String?
            get() = location.locationManager.resolveProviderId(host.location.mainId, "current")

        private val forecastProviderId: String?
            get() = location.locationManager.resolveProviderId(location.mainId, "forecast")

        /**
         * Records reach the host only on success, by a post to the location's thread, and a task
         * disposed before the post runs is ignored.
         */
        override fun doFinish(e: TaskEvent) {
            if (isSuccess()) {
                val task = this
                host.threadController.post {
                    if (task.isDisposed) return@post
                    host.cacheRecordsReady(task)
                }
            }

        }

        override fun doInit() {
            super.doInit()
            // Throws if the location has no resolved main id, so a cache read needs a resolved
            // location.
            val mainLocationId = checkNotNull(host.location.mainResolvedId)

            Logger.info("ForecastWeather.CacheRecordsTask.doInit()")
            val debugJson = host.debugJson
            // Debug JSON becomes the long-term record directly and the method returns, so no
            // subtasks are added and no nowcasting is requested.
            if (debugJson != null) {
                val record = ForecastWeatherRecord(mainLocationId, "forecast", "yrno")
                record.readWeatherJson(debugJson)
                this.longtermRecord = record
                return
            } else {
                val request = host.createRequest()
                request.isLocalCacheOnly = true
                val task = WeatherLoadTask(request)
                task.onFinishCallbackFun = { this.longtermRecord = task.record?.clone() as WeatherCacheRecord? }
                add(task)
            }

            // Nowcasting records are loaded too when Foreca provides current or forecast weather
            if (this.currentProviderId == "foreca-nowcasting" || this.forecastProviderId == "foreca") {
                Logger.info("requesting Nowcasting...")
                val request = YoModel.locationManager.createWeatherRequest(host.location.mainId, "nowcasting", host.mainProviderId)
                request.isLocalCacheOnly = true
                request.clientItem = location.clientItem
                val task = WeatherLoadTask(request)
                task.onFinishCallbackFun = { this.nowcastingRecord = task.record?.clone() as WeatherCacheRecord? }
                add(task)
            }

        }
    }

    companion object {
        /**
         * Length in minutes of one nowcasting interval, used both to check intervals and to
         * compute indexes.
         */
        private val INTERVAL_MINUTE_COUNT = 15

        /**
         * Age after which longterm weather counts as expired
         */
        private val EXPIRATION_AGE_SEC = (60 * 60 * 14).toLong()
    }
}
