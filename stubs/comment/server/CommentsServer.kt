// Stand-in for the landscape comments server: routes of the loopback server (server.LoopbackServers)
// that answer the app's comment calls under the landscape host's /api/ from their own store.
// Commenters sign in through the Google and Huawei sign-in stand-ins; what is posted, deleted,
// blocked or unblocked is kept and comes back in later answers.
// Every call but the sign-in callbacks must carry the Origin of the host it was sent to.
package comment.server

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import signin.GoogleSignIn
import signin.HuaweiIdAuth
import java.net.URLDecoder
import java.util.UUID

class CommentsServer {
    private class Commenter(val hex: String, var name: String)
    private class Comment(val hex: String, val commenterHex: String, val path: String, val parentHex: String, val markdown: String) {
        val time = System.currentTimeMillis()
    }

    /** Commenter tokens handed out, with the commenter each is signed in as. */
    private val tokens = HashMap<String, String?>()
    private val commenters = HashMap<String, Commenter>()
    private val accounts = HashMap<String, String>()
    /** In the order they were posted. */
    private val comments = ArrayList<Comment>()
    private val blocked = HashMap<String, MutableSet<String>>()
    /** Commenters that moderate every page. */
    val moderators: MutableSet<String> = HashSet()

    @Synchronized
    fun handle(exchange: HttpExchange, data: ByteArray) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val origin = exchange.requestHeaders.getFirst("Origin")
        val (status, answer) = when {
            path == "oauth/google/callback" -> signIn("google", query["commenterToken"], query["accessToken"]?.let(GoogleSignIn::accountOf))
                .let { if (it.second) 200 to it.first else 401 to it.first }
            path == "oauth/huawei/callback" -> 200 to signIn("huawei", query["commenterToken"], query["idToken"]?.let(HuaweiIdAuth::accountOf)).first
            origin != "http://" + exchange.requestHeaders.getFirst("Host") -> 403 to fail("Origin not allowed: $origin")
            path == "commenter/token/new" -> 200 to ok("commenterToken" to newHex().also { tokens[it] = null })
            else -> {
                val body = JsonUtil.parseObject(data.decodeToString()) ?: JsonObject(emptyMap())
                answer(path, body, tokens[JsonUtil.getString(body, "commenterToken")])?.let { 200 to it } ?: (404 to fail("No such call"))
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun signIn(provider: String, token: String?, account: String?): Pair<JsonObject, Boolean> {
        if (token == null || !tokens.containsKey(token)) return fail("Unknown commenter token") to false
        if (account == null) return fail("Sign-in not accepted") to false
        tokens[token] = accounts.getOrPut("$provider:$account") {
            newHex().also { commenters[it] = Commenter(it, account) }
        }
        return ok() to true
    }

    private fun answer(path: String, body: JsonObject, viewer: String?): JsonObject? {
        fun string(key: String) = JsonUtil.getString(body, key)
        val comment = comments.find { it.hex == string("commentHex") }
        val visible = comments.filter { blocked[viewer]?.contains(it.commenterHex) != true }
        if (viewer == null && path in listOf("comment/new", "commenter/profile", "commenter/block", "commenter/blockedCommenters", "commenter/unblock")) {
            return fail("Not signed in")
        }
        return when (path) {
            "comment/list" -> {
                val roots = visible.filter { it.path == string("landscapeId") && it.parentHex == ROOT }
                    .let { if (string("sort") == "newest") it.asReversed() else it }
                val size = JsonUtil.getInt(body, "pageSize", 0)
                val page = roots.drop((JsonUtil.getInt(body, "page", 1) - 1) * size).take(size)
                list(viewer, page.flatMap { root -> listOf(root) + visible.filter { descends(it, root.hex) } }, roots.size)
            }
            "comment/subtreelist" -> string("parentHex").let { parent ->
                val items = visible.filter { it.path == string("path") && (it.hex == parent || descends(it, parent)) }
                list(viewer, items, items.count { it.parentHex == ROOT })
            }
            "comment/context" -> comment?.let { ok("comment" to it.toJson()) } ?: fail("No such comment")
            "comment/new" -> {
                val parent = string("parentHex") ?: ROOT
                val markdown = string("markdown") ?: ""
                when {
                    parent != ROOT && comments.none { it.hex == parent && it.path == string("path") } -> fail("No such parent comment")
                    markdown.isBlank() -> fail("Empty comment")
                    else -> Comment(newHex(), viewer!!, string("path") ?: "", parent, markdown).let {
                        comments.add(it)
                        ok("commentHex" to it.hex, "comment" to it.toJson())
                    }
                }
            }
            "comment/delete" -> when {
                comment == null -> fail("No such comment")
                comment.commenterHex != viewer && viewer !in moderators -> fail("Not allowed")
                else -> ok().also { comments.removeAll { it == comment || descends(it, comment.hex) } }
            }
            "commenter/self" -> commenters[string("commenterHex") ?: viewer]?.let { ok("commenter" to it.toJson()) } ?: fail("Not signed in")
            "commenter/profile" -> string("name")?.takeIf { it.isNotBlank() }?.let { commenters[viewer]!!.name = it; ok() } ?: fail("Empty name")
            "commenter/block" -> commenters[string("commenterHex")]?.let { blocked.getOrPut(viewer!!) { LinkedHashSet() }.add(it.hex); ok() } ?: fail("No such commenter")
            "commenter/blockedCommenters" -> ok("commenters" to JsonArray(blocked[viewer].orEmpty().map { commenters.getValue(it).toJson() }))
            "commenter/unblock" -> if (blocked[viewer]?.remove(string("commenterHex")) == true) ok() else fail("Not blocked")
            else -> null
        }
    }

    private fun list(viewer: String?, items: List<Comment>, totalCount: Int) = ok(
        "comments" to JsonArray(items.map { it.toJson() }),
        "commenters" to JsonObject(items.map { it.commenterHex }.distinct().associateWith { commenters.getValue(it).toJson() }),
        "isModerator" to (viewer in moderators),
        "totalCount" to totalCount
    )

    private fun descends(comment: Comment, ancestorHex: String?): Boolean {
        var parent = comment.parentHex
        while (parent != ROOT) {
            if (parent == ancestorHex) return true
            parent = comments.find { it.hex == parent }?.parentHex ?: return false
        }
        return false
    }

    private fun Comment.toJson() = json("commentHex" to hex, "commenterHex" to commenterHex, "parentHex" to parentHex, "markdown" to markdown, "creationDate" to time)

    private fun Commenter.toJson() = json("commenterHex" to hex, "name" to name)

    private fun ok(vararg fields: Pair<String, Any>) = json("success" to true, *fields)

    private fun fail(message: String) = json("success" to false, "message" to message)

    private fun json(vararg fields: Pair<String, Any>) = JsonObject(fields.associate { (key, value) ->
        key to when (value) {
            is JsonElement -> value
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    })

    private fun newHex() = UUID.randomUUID().toString().replace("-", "")

    private companion object {
        const val ROOT = "root"
    }
}
