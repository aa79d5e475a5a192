package remoteconfig

import core.AppEnvironment
import kotlinx.serialization.json.JsonPrimitive
import landscape.tasks.RemoteConfigClient
import org.xmlpull.v1.XmlPullParser
import request.LoadRequest
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * Stand-in for the remote config service's client. The defaults come from an XML resource of the
 * app; a fetch reads {"entries": {key: value}} from the remote-config server stand-in at
 * http://config.<root domain>/remote_config and activates them.
 */
class RemoteConfigService : RemoteConfigClient {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    private var isDeveloperMode = false
    private var lastFetchMs = 0L

    /** Developer mode: fetches are not held back by the cache age. */
    override fun setDeveloperMode(enabled: Boolean) {
        isDeveloperMode = enabled
    }

    override fun setDefaults(request: LoadRequest): Task = CallbackTask { defaults.putAll(readDefaults(request)) }

    /** A fetch, unless the last one is younger than the cache age (in seconds). */
    override fun fetch(cacheExpirationSec: Long): Task = object : CompositeTask() {
        override fun doInit() {
            val now = AppEnvironment.currentTimeMs()
            if (!isDeveloperMode && lastFetchMs != 0L && now - lastFetchMs < cacheExpirationSec * 1000) return
            val download = JsonDownloadTask("http://config." + YoModel.rootDomain + "/remote_config")
            download.onFinishCallbackFun = {
                val entries = JsonUtil.getJsonObject(download.json, "entries")
                if (entries != null) {
                    active.putAll(entries.mapValues { (it.value as? JsonPrimitive)?.content ?: it.value.toString() })
                    lastFetchMs = now
                }
            }
            add(download)
        }
    }

    /** Fetched values are active at once, so there is nothing left to activate. */
    override fun activate() {
    }

    override fun getBoolean(key: String): Boolean = value(key) == "true"

    override fun getLong(key: String): Long = value(key)?.toLongOrNull() ?: 0L

    override fun getString(key: String): String? = value(key)

    private fun value(key: String): String? = active[key] ?: defaults[key]

    private fun readDefaults(request: LoadRequest): Map<String, String> {
        val result = HashMap<String, String>()
        val parser = request.context.resources.getXml(request.xmlResId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value" && key != null) result[key] = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) result.putIfAbsent(key, "")
                    if (parser.name == "entry") key = null
                    tag = null
                }
            }
        }
        return result
    }
}
