/*
 * Resolves a LocationInfo for a request by chaining child tasks inside a CompositeTask, trying the
 * in-memory LocationInfoCache, then LocationInfoDbLoadTask, then a JSON download from YoServer.
 * doInit picks the starting point, and each finish handler decides whether to stop or add the next
 * child task. A successful primary download stores primaryLocationNode, which onCityInfoLoadFinish
 * and onDownloadFinish both require, so those steps can only run after it. When the location names
 * a parent "city", that city is taken from cache, database or server, and is downloaded again when
 * its digest differs. onDownloadFinish then merges both into the cache, moves the landscape id
 * onto the city and records changed landscapes in the request delta.
 */
package yo.lib.mp.model.location

import core.AppEnvironment
import core.Logger
import i18n.translate
import java.net.URLEncoder
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.ServerLocationInfo.LandscapeItem
import yo.lib.mp.model.server.YoServer

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import time.TimeUtil

import java.util.Arrays

class LocationInfoLoadTask : CompositeTask {
    /**
     * Stays null until a cache hit, a database load or onDownloadFinish sets it; a failed city
     * download leaves it unset.
     */
    var info: LocationInfo? = null
        private set
    /**
     * When true, a location missing from the database throws in onDbLoadFinish instead of falling
     * back to the server.
     */
    var isLocationExpectedOnDisk = false
    /**
     * Copied onto every JsonDownloadTask this task creates, together with userCanRetryAfterError.
     */
    @JvmField
    var manual = false

    /**
     * Position altitude, `NaN` if not set.
     */
    @JvmField
    var altitude = Double.NaN
    @JvmField
    var accuracy = Float.NaN
    private var primaryDownloadTask: JsonDownloadTask? = null
    /**
     * Only read in the exception message of onDownloadFinish, to show whether the primary callback
     * ever ran.
     */
    private var onPrimaryTaskFinishCalled = false
    /**
     * Only a successful download is processed here. A null json on success is logged and then also
     * fails the not-a-JsonObject test, so the task finishes with an error rather than continuing.
     */
    private val onPrimaryDownloadFinish = Task.FinishCallback { event: TaskEvent ->
        val task = event.taskTarget as JsonDownloadTask
        onPrimaryTaskFinishCalled = true
        if (task.isSuccess()) {
            val json = task.json
            if (json == null) {
                ErrorLog.putBoolean("task.isCancelled()", task.isCancelled)
                ErrorLog.putString("task.getUri()", task.url)
                ErrorLog.logException(IllegalStateException("task.getJson() is null, though task is success"))
            }
            if (json !is JsonObject) {
                this@LocationInfoLoadTask.errorFinish(RsError("error", translate("Error"), "Not a json object"))
                return@FinishCallback
            }
            val node = json.jsonObject
            onPrimaryTaskSuccess(task, node)
        }
    }
    private var cityDownloadTask: JsonDownloadTask? = null
    /**
     * The "l" object of the primary response. onPrimaryTaskSuccess sets it before starting any
     * city lookup.
     */
    private var primaryLocationNode: JsonObject? = null

    val request: LocationInfoRequest

    constructor(request: LocationInfoRequest) : super() {
        this.name = "LocationInfoLoadTask"
        this.label = "Loading location details..."
        this.request = request
    }

    constructor(id: String) : this(LocationInfoRequest(id))

    /**
     * A cancelled city download cancels this whole task unless it is already cancelled. A failed
     * one returns without calling onDownloadFinish, so info stays null.
     */
    private val onCityTaskFinish = EventListener<TaskEvent> { e: TaskEvent ->
        val task = e.taskTarget as JsonDownloadTask
        Logger.info("LocationInfoLoadTask.onCityTaskFinish(), success=" + task.isSuccess().toString() + ", json...\n" + task.json)
        if (task.isCancelled) {
            if (!isCancelled) {
                cancel()
            }
            return@EventListener
        }
        if (!task.isSuccess()) {
            return@EventListener
        }
        val node = task.json?.jsonObject
        onCityTaskSuccess(node)
    }

    /**
     * Throws when the response has no "l" object. A cached city is updated in place and its whole
     * delta is marked changed (all = true); otherwise a new LocationInfo is created and cached
     * before the merge.
     */
    private fun onCityTaskSuccess(node: JsonObject?) {
        val locationNode = JsonUtil.getJsonObject(node, "l")
        if (locationNode == null) {
            throw IllegalStateException(("\n" +
                    "     locationNode is null, myCityTask.url=" + cityDownloadTask?.url + ", json...\n" +
                    "     " + node + "\n     ").trimIndent())
        }
        var cityInfo = LocationInfoCache.getOrNull(LocationId.normalizeIdOrNull(JsonUtil.getString(locationNode, "id")))
        if (cityInfo != null) {
            cityInfo.serverInfo.readServerNode(locationNode)
            cityInfo.requestDelta().all = true
        } else {
            val serverCityInfo = ServerLocationInfo(locationNode)
            cityInfo = LocationInfo(serverCityInfo)
            LocationInfoCache.put(cityInfo)
        }
        onDownloadFinish(cityInfo)
    }

    private fun onDownloadFinish(cityInfo: LocationInfo?) {
        // Throws if this runs before a successful primary download.
        val locationNode = primaryLocationNode ?: throw IllegalStateException("primaryLocationNode is null" +
                ", request=$request" +
                ", onPrimaryTaskFinishCalled=$onPrimaryTaskFinishCalled" +
                ", primaryTask.isSuccess()=${primaryDownloadTask?.isSuccess() ?: "null"}")
        val locationId = LocationId.normalizeIdOrNull(JsonUtil.getString(locationNode, "id"))
        // A node whose id does not normalize is logged, and the method returns without setting
        // info.
        if (locationId == null) {
            ErrorLog.putString("request", request.toString())
            ErrorLog.putString("node", JsonUtil.format(locationNode))
            ErrorLog.logException(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
            return
        }
        // The previous landscape list is captured before readServerNode replaces it, so
        // checkLandscapeUpdates can compare old and new. A location that is new to the cache has
        // no previous list (null), and the comparison is skipped.
        var landscapeItems: Array<LandscapeItem>?
        var info = LocationInfoCache.getOrNull(locationId)
        if (info != null) {
            val serverInfo = info.serverInfo
            landscapeItems = serverInfo.landscapeItems
            serverInfo.readServerNode(locationNode)
        } else {
            val serverInfo = ServerLocationInfo(locationNode)
            info = LocationInfo(serverInfo)
            landscapeItems = null
            LocationInfoCache.put(info)
        }
        info.cityInfo = cityInfo
        this.info = info
        // The landscape id moves to the city only when the city has none. For example, district
        // "x" with city null becomes district null and city "x".
        if (cityInfo != null) {
            val landscapeId = info.landscapeId
            if (landscapeId != null && cityInfo.landscapeId == null) {
                cityInfo.landscapeId = landscapeId
                info.landscapeId = null
            }
        }
        checkLandscapeUpdates(info, landscapeItems)
        info.apply()
        LocationInfoCache.apply()
    }

    /**
     * Returns early if either the new or the old list is null. Items are matched with indexOf,
     * which uses equals. An item with no match is marked isNew and added to the delta. A matched
     * item is flagged for reload only if its version grew, for example old 3 and new 4; equal
     * versions reset isReloadRequired to false. beforeItems is a copy in the same order, so index
     * i also addresses beforeLandscapeItems.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, beforeLandscapeItems: Array<LandscapeItem>?) {
        val landscapeItems = info.serverInfo.landscapeItems ?: return
        if (beforeLandscapeItems == null) return
        val delta = info.requestDelta()
        val beforeItems = ArrayList(Arrays.asList(*beforeLandscapeItems))
        for (item in landscapeItems) {
            val i = beforeItems.indexOf(item)
            if (i == -1) {
                item.isNew = true
                delta.landscapeItems.add(item)
                Logger.info("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found ${item.shortId}")
                continue
            }
            val beforeItem = beforeLandscapeItems[i]
            item.isReloadRequired = false
            if (beforeItem.version < item.version) {
                item.isReloadRequired = true
                delta.landscapeItems.add(item)
            }
        }
    }

    /**
     * The city request inherits the background, force-update and clientItem settings of the
     * primary request. A missing clientItem is logged but does not stop the download. The result
     * arrives in onCityTaskFinish.
     */
    private fun downloadCityInfo(cityId: String) {
        val cityInfoRequest = LocationInfoRequest(cityId)
        cityInfoRequest.isBackground = request.isBackground
        cityInfoRequest.isForceUpdate = request.isForceUpdate
        if (request.clientItem == null) {
            ErrorLog.logException(IllegalStateException("myRequest.clientItem missing"))
        }
        cityInfoRequest.clientItem = request.clientItem
        cityInfoRequest.isBackground = request.isBackground
        val url = createUrlRequest(cityInfoRequest)
        val cityTask = JsonDownloadTask(url)
        cityTask.manual = manual
        cityTask.userCanRetryAfterError = userCanRetryAfterError
        cityTask.onFinishSignal.add(onCityTaskFinish)
        add(cityTask)
        cityDownloadTask = cityTask
    }

    /**
     * Throws if the "l" node lacks a valid id, after logging the URL. Without a "city" field the
     * merge runs with no city. A cached city goes straight to onCityInfoLoadFinish; otherwise the
     * city is first read from the database.
     */
    private fun onPrimaryTaskSuccess(task: JsonDownloadTask, node: JsonObject?) {
        if (node == null) {
            throw(IllegalStateException("json is null"))
        }
        val locationNode = JsonUtil.getJsonObject(node, "l")
        if (LocationId.normalizeIdOrNull(JsonUtil.getString(locationNode, "id")) == null) {
            ErrorLog.putString("url", task.url)
            throw IllegalStateException(
                    ("\n" +
                            "    id is null\n" +
                            "    locationNode...\n" +
                            "    " + JsonUtil.format(locationNode) + ", json...\n" +
                            "    " + node + "\n" +
                            "    ").trimIndent())
        }
        primaryLocationNode = locationNode
        val cityId = JsonUtil.getString(locationNode, "city")
        if (cityId == null) {
            onDownloadFinish(null)
            return
        }
        val cityInfo = LocationInfoCache.getOrNull(cityId)
        if (cityInfo != null) {
            onCityInfoLoadFinish(cityInfo)
            return
        }
        val cityLoadTask: Task = LocationInfoDbLoadTask(cityId)
        cityLoadTask.onFinishSignal.add(::onCityDbLoadFinish)
        add(cityLoadTask)
    }

    private fun onCityDbLoadFinish(e: TaskEvent) {
        onCityInfoLoadFinish((e.taskTarget as LocationInfoDbLoadTask).info)
    }

    /**
     * A city found neither in cache nor in the database is downloaded. A digest that differs from
     * the cached city's digest also forces a download. A missing digest is only logged, and the
     * cached city is then used as it is.
     */
    private fun onCityInfoLoadFinish(cityInfo: LocationInfo?) {
        val locationNode = checkNotNull(primaryLocationNode)
        val cityId = checkNotNull(JsonUtil.getString(locationNode, "city"))
        if (cityInfo == null) {
            downloadCityInfo(cityId)
            return
        }
        val cityDigest = JsonUtil.getString(locationNode, "e_city_digest")
        if (cityDigest == null) {
            ErrorLog.putString("request", request.toString())
            ErrorLog.logException(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
        } else if (cityInfo.serverInfo.digest != cityDigest) {
            downloadCityInfo(cityId)
            return
        }
        onDownloadFinish(cityInfo)
    }

    /**
     * info is assigned even when the load found nothing. For a district that was found, check
     * throws unless its city is attached and the city's digest matches the district's recorded
     * cityDigest.
     */
    private fun onDbLoadFinish(e: TaskEvent) {
        val t = e.taskTarget as LocationInfoDbLoadTask
        info = t.info
        if (info != null) {
            if (info!!.serverInfo.isDistrict()) {
                val cityInfo = checkNotNull(info!!.cityInfo)
                check(info!!.serverInfo.cityDigest == cityInfo.serverInfo.digest)
            }
            return
        }
        if (isLocationExpectedOnDisk) {
            ErrorLog.putString("locationId", request.id)
            throw IllegalStateException("LocationInfo not found, but expected on disk")
        }
        downloadPrimary()
    }

    /**
     * The result is delivered through onFinishCallback to onPrimaryDownloadFinish rather than
     * through onFinishSignal.
     */
    private fun downloadPrimary() {
        val url = createUrlRequest(request)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = onPrimaryDownloadFinish
        add(task)
        primaryDownloadTask = task
    }

    override fun doInit() {
        // Coordinates take priority here and skip the cache, while createUrlRequest prefers the id
        // when both are present.
        if (request.haveCoordinates()) {
            downloadPrimary()
            return
        }
        val id = request.requireId()
        // A cache hit adds no child tasks. A district must already have its cityInfo attached, or
        // checkNotNull throws.
        info = LocationInfoCache.getOrNull(id)
        if (info != null) {
            if (info!!.serverInfo.isDistrict()) {
                checkNotNull(info!!.cityInfo)
            }
            return
        }
        val task: Task = LocationInfoDbLoadTask(id)
        task.onFinishSignal.add(::onDbLoadFinish)
        add(task)
    }

    companion object {
        /**
         * Builds the world request URL. "&detail=full" is added only when YoServer.version is
         * below 2. The id is URL-encoded as UTF-8, so "a b" becomes "&id=a+b". Coordinates are
         * used only when there is no id, and a request with neither is only logged. The output
         * parameters and the client id postfix are always appended.
         */
        private fun createUrlRequest(request: LocationInfoRequest): String {
            val server = YoServer
            val api = server.formatBaseUrlForWorldRequest()
            if (YoServer.version < 2) {
                api.append("&detail=full")
            }
            val id = request.id
            if (id != null) {
                val encodedId = URLEncoder.encode(id, "UTF-8")
                api.append("&id=")
                api.append(encodedId)
            } else if (request.haveCoordinates()) {
                api.append("&lat=")
                api.append(LocationManager.formatLatitudeOrNull(request.latitude))
                api.append("&lon=")
                api.append(LocationManager.formatLongitudeOrNull(request.longitude))
            } else {
                Logger.warning("poor ServerLocationInfoRequest")
            }
            if (request.isBackground) {
                api.append("&background")
            }
            if (request.isForceUpdate) {
                // The current GMT time makes each forced request URL differ from earlier ones.
                val noCache = TimeUtil.nowGmt()
                api.append("&no_cache=")
                api.append(noCache)
            }
            val citem = request.clientItem
            if (citem != null) {
                api.append("&citem=" + citem)
            }
            api.append("&output=json&format=2")
            api.append(server.formatClientIdPostfix())
            return api.toString()
        }
    }
}
