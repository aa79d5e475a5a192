package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import comment.server.CommentsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * Stand-in for the app's remote servers: the weather and location server, the remote config and the
 * root-domain config files, the landscape showcase with the comment calls under its /api/ ([comments]),
 * the radar, the sky-mask inference ([SkyMaskServer]) and the app's data files. One HTTP server on
 * 127.0.0.1 with its own store; the first label of the host name picks the server, and the app
 * reaches it through the root domain ([rootDomain], which holds the port). What is put or posted to a
 * path comes back from it; weather is served from the records put in the store ([putWeather]),
 * stations near a place from the stations put in it ([putStation]), data files from the files put
 * in it ([putAppdata]).
 */
object LoopbackServers {
    private val store = HashMap<String, String>()
    private val tokens = HashSet<String>()
    private val files = HashMap<String, ByteArray>()
    private var server: HttpServer? = null
    /** "METHOD host path?query" of each request, in order. */
    val requests = ArrayList<String>()
    /** The comments server, with its own store of commenters, comments and blocks. */
    @Volatile
    var comments = CommentsServer()

    val rootDomain: String
        get() = "localhost:" + start()

    /** Starts the server once; returns its port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        this.server = server
        return server.address.port
    }

    /** Puts a text at a path of a server ("weather", "config", "landscape" or "radar"). */
    fun put(server: String, path: String, text: String) = synchronized(store) { store["$server $path"] = text }

    fun get(server: String, path: String): String? = synchronized(store) { store["$server $path"] }

    /** Puts a file of the app's data server at its path, "/<serverPath>/<fileId>". */
    fun putAppdata(path: String, bytes: ByteArray) = synchronized(files) { files[path] = bytes }

    /**
     * Puts the weather record of a location for a request ("current" or "forecast"): the object that
     * the server answers, {"weather": {...}} with "alertReport" or "nowcasting" beside it for the
     * current weather. The server adds the cache age it gives, in seconds. The record is also kept
     * under its provider ("weather/provider/id"): a request naming a provider gets that provider's
     * record, one naming none the record put last. A station's weather goes under "station:<id>".
     */
    fun putWeather(locationId: String, requestId: String, record: JsonObject, maxAgeSec: Int = 600) {
        val text = JsonUtil.stringify(record)
        put("weather", "record/$locationId/$requestId", text)
        JsonUtil.findString(record, "weather/provider/id")?.let { put("weather", "record/$locationId/$requestId/$it", text) }
        put("weather", "maxAge/$locationId/$requestId", maxAgeSec.toString())
    }

    /** Puts a location, the "l" node the server answers for its id, or for a position nearest to it. */
    fun putLocation(node: JsonObject) = put("weather", "location/" + JsonUtil.getString(node, "id"), JsonUtil.stringify(node))
    /** Puts a weather station: {"id", "name", "type", "provider", "latitude", "longitude"}. */
    fun putStation(station: JsonObject) = put("weather", "station/" + JsonUtil.getString(station, "id"), JsonUtil.stringify(station))

    private fun handle(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore('.')
        val server = when {
            host.startsWith("config") -> "config"
            host.startsWith("landscape") -> "landscape"
            host.startsWith("radar") -> "radar"
            host.startsWith("appdata") -> "appdata"
            else -> "weather"
        }
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val data = exchange.requestBody.readBytes()
        val body = data.decodeToString()
        synchronized(requests) { requests.add("${exchange.requestMethod} $host $path?${exchange.requestURI.rawQuery ?: ""}") }
        if (host == "ml") return SkyMaskServer.handle(exchange, query, data)
        if (server == "appdata") return sendFile(exchange, synchronized(files) { files[path] })
        if (server == "landscape" && (path.startsWith("/api/comment") || path.startsWith("/api/oauth/"))) return comments.handle(exchange, data)
        val (code, text) = when {
            server == "weather" && path.endsWith("/index.pl") -> 200 to weather(query)
            server == "landscape" && query["version_only"] == "true" ->
                get(server, path)?.let { 200 to versionOf(it) } ?: (404 to "")
            server == "radar" && path.endsWith("/authorize/token") -> authorize(query)
            server == "radar" && !isAuthorized(exchange) -> 401 to ""
            exchange.requestMethod == "POST" || exchange.requestMethod == "PUT" -> {
                put(server, path, body)
                200 to "{\"result\":\"ok\"}"
            }
            else -> get(server, path)?.let { 200 to it } ?: (404 to "")
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun sendFile(exchange: HttpExchange, bytes: ByteArray?) {
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun weather(query: Map<String, String>): String {
        val request = query["request"]
        if (request == "station_list") return stations(query)
        val id = query["station"]?.let { "station:$it" } ?: if (request == "world") query["id"] else query["location"]
        if (request == "world") return (get("weather", "location/${id ?: nearestLocationId(query)}"))?.let { "{\"l\":$it}" } ?: error("no location $id")
        val provider = query["provider"]?.let { "/$it" } ?: ""
        val record = get("weather", "record/$id/$request$provider") ?: return error("no $request$provider weather for $id")
        val json = JsonUtil.parseObject(record) ?: return error("bad record")
        val maxAge = get("weather", "maxAge/$id/$request") ?: "600"
        return JsonUtil.stringify(JsonObject(json + ("httpHeaders" to JsonObject(mapOf("maxAge" to JsonPrimitive(maxAge))))))
    }

    private fun nearestLocationId(query: Map<String, String>): String? {
        val lat = query["lat"]?.toDoubleOrNull() ?: return null
        val lon = query["lon"]?.toDoubleOrNull() ?: return null
        val locations = synchronized(store) { store.filterKeys { it.startsWith("weather location/") }.values.toList() }
        return locations.map { JsonUtil.parse(it) }.minByOrNull {
            Math.hypot(JsonUtil.getDouble(it, "latitude") - lat, JsonUtil.getDouble(it, "longitude") - lon)
        }?.let { JsonUtil.getString(it, "id") }
    }

    /**
     * The stations within [NEAR_KM] of the place ("lat", "lon"), nearest first, each with its
     * "distance" in km. As in the server's JSON made from XML, a single station comes as an object.
     */
    private fun stations(query: Map<String, String>): String {
        val lat = query["lat"]?.toDoubleOrNull() ?: return error("lat missing")
        val lon = query["lon"]?.toDoubleOrNull() ?: return error("lon missing")
        val all = synchronized(store) { store.filterKeys { it.startsWith("weather station/") }.values.toList() }
        val near = all.map { JsonUtil.parseObject(it)!! }
            .map { it to distanceKm(lat, lon, JsonUtil.getDouble(it, "latitude"), JsonUtil.getDouble(it, "longitude")) }
            .filter { it.second <= NEAR_KM }.sortedBy { it.second }
            .map { (station, km) -> JsonObject(station + ("distance" to JsonPrimitive(Math.round(km * 10) / 10.0))) }
        val list = if (near.size == 1) near[0] else JsonArray(near)
        return JsonUtil.stringify(JsonObject(mapOf("station" to list)))
    }

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private const val NEAR_KM = 100.0

    private fun error(text: String) = JsonUtil.stringify(JsonObject(mapOf("error" to JsonObject(mapOf("\$t" to JsonPrimitive(text))))))

    private fun versionOf(showcase: String): String {
        val version = JsonUtil.getString(JsonUtil.parse(showcase), "version_timestamp")
        return JsonUtil.stringify(JsonObject(mapOf("version_timestamp" to JsonPrimitive(version))))
    }

    /** Gives a token for the user and password stored at "/credentials" as {"user", "password"}. */
    private fun authorize(query: Map<String, String>): Pair<Int, String> {
        val credentials = get("radar", "/credentials")?.let { JsonUtil.parse(it) } ?: return 401 to ""
        if (query["user"] != JsonUtil.getString(credentials, "user") || query["password"] != JsonUtil.getString(credentials, "password")) {
            return 401 to ""
        }
        val token = UUID.randomUUID().toString()
        synchronized(tokens) { tokens.add(token) }
        return 200 to "{\"access_token\":\"$token\",\"token_type\":\"bearer\",\"expires_in\":3600}"
    }

    private fun isAuthorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        return synchronized(tokens) { token in tokens }
    }
}
