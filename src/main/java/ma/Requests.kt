package ma

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * Asks for the commenter that a commenter token is signed in as.
 */
class InfoRequest(private val commenterToken: String) {
    /**
     * The token is sent as given, even when it is empty.
     */
    fun toJson() = JsonObject(mapOf("commenterToken" to JsonPrimitive(commenterToken)))
}

/**
 * Asks for one page of a landscape's root comments, with their replies.
 */
class CommentsQuery {
    /**
     * Only the fields that were set go out, in the order they were first set. Setting a field
     * again replaces its value.
     */
    private val map = LinkedHashMap<String, JsonElement>()

    fun setCommenterToken(token: String) = JsonUtil.putString(map, "commenterToken", token)

    fun setLandscapeId(landscapeId: String) = JsonUtil.putString(map, "landscapeId", landscapeId)

    /**
     * The page and its size go out as JSON numbers.
     */
    fun setPage(page: Int) = JsonUtil.putLong(map, "page", page.toLong())

    fun setPageSize(pageSize: Int) = JsonUtil.putLong(map, "pageSize", pageSize.toLong())

    fun setSort(sort: String) = JsonUtil.putString(map, "sort", sort)

    fun toJson() = JsonObject(map)
}
